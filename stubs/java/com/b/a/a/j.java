package com.b.a.a;

import android.content.Context;

/**
 * Stand-in for the helper library's init (com.b.a.a.j): keeps the application context that the
 * other helpers read.
 */
public class j {
    static Context context;

    public static void a(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
