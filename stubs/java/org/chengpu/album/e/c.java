package org.chengpu.album.e;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the album library's main-thread handler.
 */
public class c {
    public static Handler a() {
        return new Handler(Looper.getMainLooper());
    }
}
