package com.blankj.utilcode.util;

import android.content.Context;

/**
 * Stand-in for the helper library's init: keeps the application context that the
 * other helpers read.
 */
public class Utils {
    static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
