package com.b.a.a;

import android.content.res.Resources;

/**
 * Stand-in for the helper library's screen helper (com.b.a.a.g): screen width and height in px.
 */
public class g {
    public static int a() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int b() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
