package org.chengpu.album.d;

import android.widget.CompoundButton;

/**
 * Stand-in for the album library's checked listener: a page's box was ticked or unticked.
 */
public interface a_2 {
    void a(CompoundButton buttonView, int position, boolean isChecked);
}
