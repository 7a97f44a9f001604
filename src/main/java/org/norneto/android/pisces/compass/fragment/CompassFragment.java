/*
 * Shows a compass needle and a heading text driven by the orientation sensor, plus the ambient
 * temperature when the device has that sensor. The sensor manager is fetched in onStart, and
 * listeners are registered in onResume, which relies on that order. All readings arrive in
 * onSensorChanged, which dispatches by sensor type. Orientation readings update the heading text
 * and call rotatePointer, which animates the needle from the last stored reading to the new one
 * and then records it. onStop unregisters the listener.
 */
package org.norneto.android.pisces.compass.fragment;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.text.NumberFormat;

import org.norneto.android.pisces.compass.R;
import org.norneto.common.util.Logger;

/**
 * 指南针
 */
public class CompassFragment extends Fragment implements SensorEventListener {
    private static final String TAG = CompassFragment.class.getName();

    private ImageView pointerView;
    private TextView degreeView;
    private TextView temperatureView;

    private SensorManager sensorManager = null;
    private RotateAnimation rotateAnimation = null;
    /**
     * Last azimuth handed to rotatePointer. It is the start angle of the next animation and the
     * baseline for the 0.3° jitter check.
     */
    private float currentDegree = 0;
    private long lastUpdateTime = 0;


    /**
     * Negates both angles, maps them into 0..360 and shifts one end by 360 so the needle turns the
     * short way. For example, going from 10 to 350 gives from=350 and to=10, so diff=-340; from
     * becomes -10 and the needle turns 20° instead of 340°.
     */
    private void rotatePointer(float degree) {
        //注意，因为传感器返回的是正值的角度
        //所以，参与比较的角度，需要转换成负值的
        float rotate_from = -this.currentDegree;//箭头要旋转的方向
        float rotate_to = -degree;//箭头旋转去的方向

        if (rotate_from < 0) rotate_from += 360.0f;
        if (rotate_to < 0) rotate_to += 360.0f;
        float diff = rotate_to - rotate_from;
        if (diff > 180) {
            rotate_to -= 360.0f;
        } else if (diff < -180) {
            rotate_from -= 360.0f;
        }
        //创建旋转动画（反向转过degree度）
        rotateAnimation = new RotateAnimation(
                rotate_from, rotate_to,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        // Each new reading starts a fresh 300 ms animation on the pointer, which replaces the one
        // still running.
        rotateAnimation.setDuration(300);
        //启用后，View 将保持动画结束时的最终状态。
        rotateAnimation.setFillAfter(true);
        //动画开始
        if (pointerView != null) {
            pointerView.startAnimation(rotateAnimation);
        }
        //记录旋转的角度
        this.currentDegree = degree;
    }

    /**
     * Must run on the freshly inflated view so the three fields are set before sensor callbacks
     * use them. The screen size is read only to log it.
     */
    private void initViews(View view) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        Logger.info(TAG, "outSize.x:" + outSize.x + ", outSize.y:" + outSize.y);
        pointerView = (ImageView) view.findViewById(R.id.ivPoint);
        degreeView = (TextView) view.findViewById(R.id.tvDegree);
        temperatureView = (TextView) view.findViewById(R.id.tvTemperature);
    }

    /**
     * 格式化角度，显示时使用北方角度
     *
     * @param degree 使用顺时针方向时的角度
     * @return 北方顺时针方向时的角度
     */
    private String formatDegree(float degree) {
        // Rounds to a whole number and shows 360 minus the sensor angle, so 90 gives "270°" and 0
        // gives "360°" rather than "0°".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        return nf.format((360 - degree)) + "°";
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // 通知ActionBar，此fragment会填充ActionBar项
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_compass, container, false);
        initViews(view);
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        //获取一个方向传感器
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Without an orientation sensor only a toast appears, and the needle and heading text
        // never change.
        if (sensor != null) {
            // Both sensors share this listener, so onSensorChanged has to tell them apart by type.
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Toast.makeText(getContext(), "没有获取到方向感应器，不能指到正确的方向", Toast.LENGTH_SHORT).show();
        }

        //温度感应器
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // The temperature sensor is optional; when it is absent the temperature text is left as
        // the layout sets it.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        MobclickAgent.onResume(getContext());
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null) {
            return;
        }
        int type = event.sensor.getType();
        float[] values = event.values;

        // Serializes reads and writes of currentDegree between callbacks.
        synchronized (this) {
            if (type == Sensor.TYPE_ORIENTATION) {
                //手机方向传感器
                if (Math.abs(values[0] - currentDegree) < 0.3f) {
                    // Drops jitter. With currentDegree 120.0, a reading of 120.2 is ignored, while
                    // 120.4 goes on to update the text and the needle.
                    return;
                }
                // Truncates before formatting, so 123.9 becomes 123 and is shown as "237°".
                int degreeNum = (int) values[0];

                //改变角度对应的文本显示
                if (degreeView != null) {
                    degreeView.setText("与北方角度：" + formatDegree(degreeNum));
                }

                if (this.currentDegree != values[0]) {
                    this.rotatePointer(values[0]);
                }
            } else if (type == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                //手机温度传感器
                if (temperatureView != null && event.values != null && event.values.length > 0) {
                    // The raw float reading is shown without rounding.
                    temperatureView.setText("手机温度:" + event.values[0] + "°C");
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Assigned before onResume uses it; onResume runs after onStart, so it is non-null there.
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        super.onStart();
    }

    @Override
    public void onStop() {
        // A single call removes this listener from both sensors it may have been registered for.
        sensorManager.unregisterListener(this);
        super.onStop();
    }
}
