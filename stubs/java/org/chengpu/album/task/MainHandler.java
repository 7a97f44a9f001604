package org.chengpu.album.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the album library's main-thread handler.
 */
public class MainHandler {
    public static Handler create() {
        return new Handler(Looper.getMainLooper());
    }
}
