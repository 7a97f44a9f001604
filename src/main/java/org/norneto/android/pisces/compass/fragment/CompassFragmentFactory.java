/*
 * Maps a position code to a fragment: 1 yields a CompassFragment with an empty argument bundle,
 * and any other value yields null.
 */
package org.norneto.android.pisces.compass.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class CompassFragmentFactory {
    public static Fragment createFragment(int where) {
        Fragment fragment = null;
        Bundle arguments = null;

        if (where == 1) {
            arguments = new Bundle();
            fragment = new CompassFragment();
            fragment.setArguments(arguments);
        }
        return fragment;
    }

}
