/*
 * Logs at info priority behind a fixed level of Log.ERROR, so only the overload taking a Throwable
 * ever writes.
 */
package org.norneto.common.util;

import android.util.Log;

public class Logger {
    private static int level = Log.ERROR;
    public static void info(String tag, String info) {
        if (level <= Log.DEBUG) {
            Log.i(tag, info);
        }
    }

    public static void info(String tag, String info, Throwable throwable) {
        if (level <= Log.ERROR) {
            Log.i(tag, info, throwable);
        }
    }
}
