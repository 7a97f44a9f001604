package org.chengpu.album.util;

import android.content.res.ColorStateList;

/**
 * Stand-in for the album library's colour helper: one colour unchecked, another checked.
 */
public class SelectorUtils {
    public static ColorStateList createColorStateList(int normal, int checked) {
        return new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{checked, normal});
    }
}
