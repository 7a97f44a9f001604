package com.b.a.a;

import android.content.res.Resources;

/**
 * Stand-in for the helper library's size helper (com.b.a.a.c): dp to px.
 */
public class c {
    public static int a(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
