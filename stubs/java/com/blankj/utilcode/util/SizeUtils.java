package com.blankj.utilcode.util;

import android.content.res.Resources;

/**
 * Stand-in for the helper library's size helper: dp to px.
 */
public class SizeUtils {
    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
