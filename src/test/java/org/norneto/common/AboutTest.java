/*
 * Exercises the About screen as the launcher's menu opens it. It covers the app list loaded from
 * the service and reused offline on a second opening, an Open button for an installed app, and
 * downloads that fall back to a second URL or end in a toast. It also covers the older About
 * screen fed by an intent extra. The helpers share the list field that open sets, so open must run
 * before names, download or any row lookup.
 */
package org.norneto.common;

import static org.junit.Assert.assertEquals;
import static org.norneto.Service.row;
import static org.norneto.Service.text;
import static org.norneto.Service.until;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.Service;
import org.norneto.android.pisces.compass.MainActivity;
import org.norneto.android.pisces.compass.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private RecyclerView list;

    /**
     * The About screen as the launcher's menu opens it, once its list shows.
     */
    private CommAboutActivity open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_about);
        // Robolectric records started activities rather than launching them, so the intent the
        // menu click started is replayed into a new activity here.
        CommAboutActivity about = Robolectric.buildActivity(CommAboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        list = about.findViewById(R.id.recycler_app);
        // Rows are read only once the list has an adapter; until polls the main looper for up to
        // 15 seconds.
        until(() -> list.getAdapter() != null);
        return about;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // row lays the list out first, so the row at each position has a view before its text
            // is read.
            names.add(text(row(list, i), R.id.appname_textView));
        }
        return names;
    }

    private Intent download(int position) {
        View button = row(list, position).findViewById(R.id.button);
        // Only a row showing the download label can be used here; an installed app shows the open
        // label instead.
        assertEquals("下载", ((android.widget.Button) button).getText().toString());
        // Cleared so that the wait below reacts only to a toast raised by this click.
        ShadowToast.reset();
        button.performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != null);
        // Returns the installer intent, or null when the click ended in a toast and no activity
        // was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theListLeavesThisAppOutAndASecondOpeningUsesTheCache() throws Exception {
        CommAboutActivity about = open();
        assertEquals("指南针（1.0）", text(about.findViewById(android.R.id.content), R.id.textView_appname));
        // Three other apps are expected, with this app itself left out of the list.
        assertEquals(List.of("佛经", "阅读", "专题"), names());
        ImageView icon = row(list, 0).findViewById(R.id.imageView_icon);
        until(() -> icon.getDrawable() instanceof BitmapDrawable);

        // The second opening runs with the network down, so the same three names can only come
        // from what the first opening stored.
        Service.offline(this::open);
        assertEquals(List.of("佛经", "阅读", "专题"), names());
    }

    @Test
    public void anInstalledAppShowsOpenAndLaunchesIt() throws Exception {
        // Registering a launcher activity in the first listed app's package makes that app count
        // as installed.
        ComponentName fojing = new ComponentName("org.norneto.fojing", "org.norneto.fojing.MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(fojing);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(fojing, launcher);
        CommAboutActivity about = open();
        View button = row(list, 0).findViewById(R.id.button);
        assertEquals("打开", ((android.widget.Button) button).getText().toString());
        button.performClick();
        assertEquals(fojing, shadowOf(about).getNextStartedActivity().getComponent());
    }

    @Test
    public void aDownloadFallsBackToTheSecondUrlAndADeadUrlWithNoSecondGivesTheToast() throws Exception {
        open();
        // The saved file holds the body of the mirror path, so the download for row 1 came from
        // its second URL.
        Intent install = download(1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's file provider rather than a file path.
        assertEquals("content://org.norneto.android.pisces.compass.sdcard.provider/sdcard/downloads/org.norneto.reader.apk",
                install.getData().toString());
        assertEquals("stand-in APK /mirror/reader.apk", new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "downloads/org.norneto.reader.apk").toPath())));

        // Row 2 has a dead URL and no second one, so no activity starts and only the toast
        // remains.
        assertEquals(null, download(2));
        assertEquals("下载失败，请直接从应用市场安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOlderScreenShowsNameVersionAndGroupInfo() {
        // The older screen shows the group info passed in the intent extra, unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), org.norneto.common_about.CommAboutActivity.class)
                .putExtra("qq_group_info", "交流QQ群：123456");
        View screen = Robolectric.buildActivity(org.norneto.common_about.CommAboutActivity.class, intent).setup().get()
                .findViewById(android.R.id.content);
        assertEquals("指南针（1.0）", text(screen, R.id.textView_appname));
        assertEquals("交流QQ群：123456", text(screen, R.id.textViewMore));
    }
}
