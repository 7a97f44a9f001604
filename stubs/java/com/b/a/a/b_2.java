package com.b.a.a;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the helper library's close helper (com.b.a.a.b_2): closes quietly, null-safe.
 */
public class b_2 {
    public static void a(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
