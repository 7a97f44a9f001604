package com.blankj.utilcode.util;

/**
 * Stand-in for the helper library's string helper: null or empty.
 */
public class StringUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
