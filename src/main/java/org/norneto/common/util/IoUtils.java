/*
 * Closes a stream through CloseUtils.closeIOQuietly so callers need no try/catch.
 */
package org.norneto.common.util;

import java.io.Closeable;

import com.blankj.utilcode.util.CloseUtils;

public class IoUtils {
    public static void closeQuietly(Closeable closeable) {
        CloseUtils.closeIOQuietly(closeable);
    }
}
