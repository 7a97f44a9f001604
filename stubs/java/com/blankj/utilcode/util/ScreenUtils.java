package com.blankj.utilcode.util;

import android.content.res.Resources;

/**
 * Stand-in for the helper library's screen helper: screen width and height in px.
 */
public class ScreenUtils {
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
