/*
 * Implements press-back-twice-to-exit with one static timestamp shared by every caller.
 */
package org.norneto.common.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

import org.norneto.common.R;

/**
 * 双击退出函数
 *
 * 当点击BACK键时调用: handleBackPress(); 方法
 */
public class ExitHelper {
    public static long lastBackPressTime = 0;

    /**
     * A first back press records the time, shows a toast naming 2 seconds and returns true so the
     * key is consumed. A second press within 2000 ms finishes the activity and exits the process.
     * Other keys return false.
     */
    public static boolean handleBackPress(Activity activity, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                activity.finish();
                System.exit(0);
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Toast
                        .makeText(activity,
                                activity.getString(R.string.BackInfo_exitMessage,
                                        String.valueOf(2)), Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }
}
