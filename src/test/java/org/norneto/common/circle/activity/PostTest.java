/*
 * Exercises the post editor BEditCircleActivity as the feed launches it, from the fab's camera
 * choice or its long press, through album picks, location-derived place options and sending, down
 * to what the backend stores. The helpers work in order. editor() consumes the next
 * activity-for-result the feed started. pickFromAlbum taps the last grid tile and answers the
 * album intent. locate reaches a private listener by reflection to inject AMap callbacks. lastPost
 * reads the newest record back through Service.call. logIn runs before each test, so every send
 * carries a session.
 */
package org.norneto.common.circle.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.norneto.Service.call;
import static org.norneto.Service.picture;
import static org.norneto.Service.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.Service;
import org.norneto.android.pisces.compass.MainActivity;
import org.norneto.android.pisces.compass.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PostTest {
    /**
     * Feed activity opened fresh for each test by logIn.
     */
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        Service.logInAs("alice");
        main = Service.openFeed();
    }

    /**
     * The editor as the feed starts it, with the pictures it was handed.
     */
    private BEditCircleActivity editor() {
        // Pops the launch intent from the shadow's queue, so each call consumes one started
        // activity; a second call without a new launch finds nothing.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BEditCircleActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume with the feed's own intent, so the pictures extra
        // the feed attached reaches the editor unchanged.
        return Robolectric.buildActivity(BEditCircleActivity.class, intent).setup().get();
    }

    private static RecyclerView grid(Activity editor) {
        // Forces a 1080x1920 layout so the layout manager has built the tile views that
        // findViewByPosition returns; unlaid-out, it would give null.
        return Service.layout(editor.findViewById(R.id.recyclerPictures), 1080, 1920);
    }

    /**
     * Taps the "+" tile and answers the album's pick with the given files.
     */
    private static void pickFromAlbum(Activity activity, File... files) {
        RecyclerView grid = grid(activity);
        // The add tile is always the last item, so the count is pictures plus one: an empty grid
        // holds 1, two picks give 3.
        grid.getLayoutManager().findViewByPosition(grid.getAdapter().getItemCount() - 1).findViewById(R.id.ivPicture).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Intent data = new Intent();
        // Only the first file is delivered, as the single data Uri; any further arguments are
        // ignored.
        data.setData(Uri.fromFile(files[0]));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, data);
    }

    private static void locate(BEditCircleActivity editor, AMapLocation location) throws Exception {
        // Reads the private field by its name, so renaming locationListener in the editor breaks
        // this helper.
        Field listener = BEditCircleActivity.class.getDeclaredField("locationListener");
        listener.setAccessible(true);
        ((AMapLocationListener) listener.get(editor)).onLocationChanged(location);
    }

    /**
     * With these values, options 1 and 2 become the city and city plus district, and option 3
     * becomes city plus aoi; the latitude 30.25 is what the stored post must carry.
     */
    private static AMapLocation location(String aoi) {
        AMapLocation location = new AMapLocation("gps");
        location.setCity("杭州市");
        location.setDistrict("西湖区");
        location.setAoiName(aoi);
        location.setLatitude(30.25);
        location.setLongitude(120.1);
        return location;
    }

    private static String option(BEditCircleActivity editor, int index) {
        // Indexes into the place radio group; the tests read options 1 to 3 from the location and
        // later ones from a reverse geocode.
        return ((RadioButton) ((RadioGroup) editor.findViewById(R.id.rgPositionType)).getChildAt(index)).getText().toString();
    }

    /**
     * Taps the fab and chooses the camera; gives the camera's intent.
     */
    private static Intent camera(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera;
    }

    /**
     * Sends the post and waits for the answer.
     */
    private static void send(BEditCircleActivity editor, MenuItem send) throws Exception {
        // Sending disables the item synchronously, which assertFalse proves, and until waits for
        // the request to end and re-enable it.
        editor.onOptionsItemSelected(send);
        assertFalse(send.isEnabled());
        until(send::isEnabled);
        // After re-enabling, the sleep and looper idle let queued UI work such as the toast and
        // progress bar run before the caller asserts.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject lastPost() throws Exception {
        // Takes record 0 of the first page of 20 as the post just sent.
        return call("recent_circle_list", "app_name", "compass", "page_size", 20, "page_no", 1)
                .getAsJsonObject("result").getAsJsonArray("record").get(0).getAsJsonObject();
    }

    @Test
    public void aPhotoAndAnAlbumPictureArePostedWithTextAndPlace() throws Exception {
        Intent camera = camera(main);
        // Writes a red picture to the camera's output Uri path, playing the camera's part before
        // the result is returned.
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.RED);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());

        BEditCircleActivity editor = editor();
        pickFromAlbum(editor, picture(new File(editor.getCacheDir(), "album.png"), Color.BLUE));
        // Camera photo plus album picture plus the add tile gives 3.
        assertEquals(3, grid(editor).getAdapter().getItemCount());
        locate(editor, location("西溪湿地"));
        ((RadioGroup) editor.findViewById(R.id.rgPositionType)).getChildAt(3).performClick();
        ((EditText) editor.findViewById(R.id.etMsg)).setText("two pictures");
        shadowOf(editor).clickMenuItem(R.id.menu_circle_send);
        until(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Hands the editor's result back to the feed, which then shows the new post as its single
        // row.
        shadowOf(main).receiveResult(editor.getIntent(), Activity.RESULT_OK, new Intent());
        RecyclerView list = main.findViewById(R.id.swipe_target);
        until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("two pictures", Service.text(Service.row(list, 0), R.id.tvMsg));

        JsonObject post = lastPost();
        assertEquals("two pictures", post.get("textMsg").getAsString());
        assertEquals("杭州市西溪湿地", post.get("address").getAsString());
        assertEquals(3, post.get("addressType").getAsInt());
        assertEquals(30.25, post.get("latitude").getAsDouble(), 0);
        // Two pictures are stored: the camera photo and the album pick.
        assertEquals(2, post.getAsJsonArray("pictures").size());
    }

    @Test
    public void aPhotoStillReachesTheEditorWhenTheAppWasKilledMeanwhile() throws Exception {
        // Uses its own controller rather than main so that the activity can be recreated.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        Intent camera = camera(controller.get());
        // Recreate rebuilds the activity; the assertion below shows the camera's output path still
        // becomes the first pictures extra of the editor launch afterwards.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getStringArrayExtra("pictures")[0]);
    }

    @Test
    public void aFailedSendKeepsTheScreenAndTheSendItem() throws Exception {
        // A long press on the fab opens the editor directly, with no chooser dialog.
        main.findViewById(R.id.fab).performLongClick();
        BEditCircleActivity editor = editor();
        File album = picture(new File(editor.getCacheDir(), "album.png"), Color.BLUE);
        pickFromAlbum(editor, album);
        MenuItem send = Service.menu(editor).findItem(R.id.menu_circle_send);
        // With this property lowered to 10, the first send is expected to fail; the finally block
        // clears it so later sends and tests are unaffected.
        System.setProperty("standin.maxUpload", "10");
        try {
            send(editor, send);
        } finally {
            System.clearProperty("standin.maxUpload");
        }
        // After the failure the progress bar is hidden and the editor stays open for a retry.
        assertEquals(View.GONE, editor.findViewById(R.id.sendProgressBar).getVisibility());
        assertFalse(editor.isFinishing());

        // The second attempt runs with the service offline and must end in the timeout toast.
        Service.offline(() -> send(editor, send));
        assertEquals("发送超时", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // Third attempt: the album file no longer exists. The toast is reset first so that the
        // timeout toast seen afterwards comes from this send, not the offline one.
        album.delete();
        ShadowToast.reset();
        send(editor, send);
        assertEquals("发送超时", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, editor.findViewById(R.id.sendProgressBar).getVisibility());
        assertFalse(editor.isFinishing());
        // None of the three attempts stored a post.
        assertEquals(0, call("recent_circle_list", "app_name", "compass", "page_size", 20, "page_no", 1)
                .getAsJsonObject("result").getAsJsonArray("record").size());
    }

    @Test
    public void choosingNoPlaceAgainPostsNoPlace() throws Exception {
        main.findViewById(R.id.fab).performLongClick();
        BEditCircleActivity editor = editor();
        // Choosing place 3 and then the no-position button checks that the later choice wins,
        // storing type 0, an empty address and latitude 0.
        locate(editor, location("西溪湿地"));
        ((RadioGroup) editor.findViewById(R.id.rgPositionType)).getChildAt(3).performClick();
        editor.findViewById(R.id.rbNoPos).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_circle_send);
        until(editor::isFinishing);
        JsonObject post = lastPost();
        assertEquals(0, post.get("addressType").getAsInt());
        assertEquals("", post.get("address").getAsString());
        assertEquals(0, post.get("latitude").getAsDouble(), 0);
    }

    @Test
    public void aLocationGivesThePlaceButtons() throws Exception {
        main.findViewById(R.id.fab).performLongClick();
        BEditCircleActivity editor = editor();
        locate(editor, location("西溪湿地"));
        assertEquals("杭州市", option(editor, 1));
        assertEquals("杭州市西湖区", option(editor, 2));
        assertEquals("杭州市西溪湿地", option(editor, 3));

        // An empty aoi leaves the location without an area name, so the reverse geocode result
        // supplies extra place options, here from one poi.
        locate(editor, location(""));
        RegeocodeAddress address = new RegeocodeAddress();
        address.setCity("杭州市");
        address.setPois(Collections.singletonList(new PoiItem("1", new LatLonPoint(30.2, 120.2), "灵隐寺", "")));
        Field listener = BEditCircleActivity.class.getDeclaredField("poiSearchListener");
        listener.setAccessible(true);
        ((GeocodeSearch.OnGeocodeSearchListener) listener.get(editor)).onRegeocodeSearched(new RegeocodeResult(null, address), 1000);
        // With one poi the group holds 7 buttons, and that poi, prefixed with the city, is the
        // last one, at index 6.
        assertEquals(7, ((RadioGroup) editor.findViewById(R.id.rgPositionType)).getChildCount());
        assertEquals("杭州市灵隐寺", option(editor, 6));
    }

    @Test
    public void albumPicturesJoinTheGridAndUntickingOneInThePreviewDropsIt() throws Exception {
        main.findViewById(R.id.fab).performLongClick();
        BEditCircleActivity editor = editor();
        // A new editor opened by long press holds only the add tile.
        assertEquals(1, grid(editor).getAdapter().getItemCount());
        pickFromAlbum(editor, picture(new File(editor.getCacheDir(), "a.png"), Color.BLUE));
        pickFromAlbum(editor, picture(new File(editor.getCacheDir(), "b.png"), Color.GREEN));
        assertEquals(3, grid(editor).getAdapter().getItemCount());

        // Tapping tile 0 opens a preview dialog whose check box unticks that picture; dismissing
        // the dialog applies the change.
        grid(editor).getLayoutManager().findViewByPosition(0).findViewById(R.id.ivPicture).performClick();
        android.app.Dialog preview = ShadowDialog.getLatestDialog();
        ((AppCompatCheckBox) preview.findViewById(R.id.cb_album_check)).performClick();
        preview.dismiss();
        // The drop lands asynchronously, so this polls until the grid holds one picture plus the
        // add tile.
        until(() -> grid(editor).getAdapter().getItemCount() == 2);
        assertTrue(grid(editor).getLayoutManager().findViewByPosition(0) != null);
    }
}
