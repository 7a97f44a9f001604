package com.blankj.utilcode.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the helper library's close helper: closes quietly, null-safe.
 */
public class CloseUtils {
    public static void closeIOQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
