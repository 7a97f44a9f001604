/*
 * Drives the launcher under Robolectric and dumps the compass page's visible view tree, the latest
 * toast and the menu titles. It then moves the pager to the feed page and dumps that page and the
 * menu again. print walks the tree depth first, indenting each level by two spaces, and menu reads
 * the toolbar's menu through Service.menu after idling the looper.
 */
package org.norneto;

import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.android.pisces.compass.MainActivity;
import org.norneto.android.pisces.compass.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): starts the app under Robolectric against the service's stand-in and
 * prints what its first screen holds, then what the feed page holds after a swipe.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Measures and lays out the window's root view at 1080 pixels wide before the tree is
        // dumped.
        View screen = Service.layout(activity.getWindow().getDecorView(), 1080, 1920);
        System.out.println("== " + activity.getTitle() + ": compass page");
        print(screen, "");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        menu(activity);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        System.out.println("== feed page");
        print(Service.layout(activity.findViewById(R.id.swipeToLoad), 1080, 1920), "");
        menu(activity);
    }

    private static void menu(MainActivity activity) {
        Menu menu = Service.menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are still listed, but marked.
            System.out.println("menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children, so the dump holds
        // only what shows.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Ids are printed by their resource entry name. A view without an id (View.NO_ID, which is
        // -1) prints none.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
