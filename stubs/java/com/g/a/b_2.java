package com.g.a;

import android.content.Context;

/**
 * Plain stand-in for the analytics service (com.g.a.b_2): page pause and resume are not reported
 * anywhere.
 */
public class b_2 {
    public static void a(Context context) {
    }

    public static void b(Context context) {
    }
}
