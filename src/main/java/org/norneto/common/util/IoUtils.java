package org.norneto.common.util;

import java.io.Closeable;

public class IoUtils {
    /**
     * Called from finally blocks where the stream may still be null.
     */
    public static void closeQuietly(Closeable closeable) {
        com.b.a.a.b_2.a(closeable);
    }
}
