/*
 * Checks the launcher's compass page under Robolectric. It covers sensor readings sent through the
 * shadow sensor manager updating the angle text, the temperature text and the pointer animation,
 * and two back presses closing the activity and exiting the process. It also checks the toast
 * shown when no orientation sensor exists. Sensors must be added before setupActivity, since a
 * setup with none gives the toast.
 */
package org.norneto.android.pisces.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.android.pisces.compass.fragment.CompassFragment;
import org.norneto.common.util.ExitHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    @Test
    public void launcherOpensOnCompassAndSensorEventsTurnThePointer() {
        // Both sensors go on the shadow manager before the activity is set up. In the last test
        // none are added, and setup alone gives the toast.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor temperature = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(sensors()).addSensor(orientation);
        shadowOf(sensors()).addSensor(temperature);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // Fragment 0 of the manager is expected to be the compass fragment, the first one the
        // pager adapter holds.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof CompassFragment);

        // The events reach the listeners registered during setup. An orientation value of 90 is
        // expected to read as 270 degrees below, and 31.5 as 31.5°C.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{90f, 0f, 0f}).build());
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(temperature).setValues(new float[]{31.5f}).build());
        assertEquals("与北方角度：270°", ((TextView) activity.findViewById(R.id.tvDegree)).getText().toString());
        assertEquals("手机温度:31.5°C", ((TextView) activity.findViewById(R.id.tvTemperature)).getText().toString());
        assertTrue(activity.findViewById(R.id.ivPoint).getAnimation() instanceof RotateAnimation);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        ExitHelper.lastBackPressTime = 0;
        // Resetting the helper's static time of the last press makes this press count as a first
        // one, whatever an earlier test left behind. The press is consumed, shows the toast and
        // leaves the activity open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次返回键退出，2秒内有效", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        SecurityManager system = System.getSecurityManager();
        // Letting System.exit run would end the whole test JVM, so this manager turns it into a
        // SecurityException that carries the status. checkPermission allows everything else,
        // including restoring the old manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Reached only if the second press did not call System.exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        // The activity is already finishing, so finish ran before the exit call, which threw.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noOrientationSensorGivesTheToast() {
        Robolectric.setupActivity(MainActivity.class);
        // No sensors were added to the shadow, so setting up the activity is enough to raise the
        // toast.
        assertEquals("没有获取到方向感应器，不能指到正确的方向", ShadowToast.getTextOfLatestToast());
    }
}
