package com.b.a.a;

/**
 * Stand-in for the helper library's string helper (com.b.a.a.i): null or empty.
 */
public class i {
    public static boolean a(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
