package org.chengpu.album.impl;

import android.widget.CompoundButton;

/**
 * Stand-in for the album library's checked listener: a page's box was ticked or unticked.
 */
public interface OnCompoundCheckListener {
    void onCheck(CompoundButton buttonView, int position, boolean isChecked);
}
