package org.chengpu.album.f;

import android.content.res.ColorStateList;

/**
 * Stand-in for the album library's colour helper: one colour unchecked, another checked.
 */
public class c {
    public static ColorStateList a(int normal, int checked) {
        return new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{checked, normal});
    }
}
