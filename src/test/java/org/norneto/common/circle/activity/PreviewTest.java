/*
 * Tests CirclePicPreviewActivity, the pager of full-screen pictures, with native graphics so that
 * bitmap pixels can be read. openFromFeed has another user post two pictures, taps the second one
 * in the feed row and builds the preview from the intent the feed started. show lays out the decor
 * view at 1080x1920 so the pager has positioned pages. page picks the page under the pager's
 * scroll, loaded waits for its bitmap, and press synthesises a touch whose hold time decides
 * between a tap and a long press.
 */
package org.norneto.common.circle.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.norneto.Service.call;
import static org.norneto.Service.login;
import static org.norneto.Service.until;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {
    /**
     * The preview as the feed starts it on a tap on the second of two posted pictures.
     */
    private CirclePicPreviewActivity openFromFeed() throws Exception {
        String bob = login("bob");
        call("post_circle", "session_id", bob, "text_msg", "two", "address_type", "0", "address", "",
                "picture0", Service.png(Color.RED, Color.RED), "picture1", Service.png(Color.RED, Color.BLUE));
        MainActivity main = Service.openFeed();
        RecyclerView list = main.findViewById(R.id.swipe_target);
        until(() -> list.getAdapter().getItemCount() == 1);
        // Lays the row's picture grid out at 1000x1000 so that position 1 has a view to click.
        RecyclerView pictures = Service.layout(Service.row(list, 0).findViewById(R.id.recyclerPictures), 1000, 1000);
        pictures.getLayoutManager().findViewByPosition(1).findViewById(R.id.ivPicture).performClick();
        // The preview is taken from the plain started-activity queue, not the for-result one.
        return show(shadowOf(main).getNextStartedActivity());
    }

    private static CirclePicPreviewActivity show(Intent intent) {
        CirclePicPreviewActivity preview = Robolectric.buildActivity(CirclePicPreviewActivity.class, intent).setup().get();
        Service.layout(preview.getWindow().getDecorView(), 1080, 1920);
        return preview;
    }

    private static ImageView page(CirclePicPreviewActivity preview) {
        ViewPager pager = preview.findViewById(R.id.view_pager);
        // The pager holds neighbouring pages as children too, so the shown page is the child whose
        // left edge equals the scroll offset, not a fixed child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.ivContent);
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return image;
            }
        }
        // Reached when no child sits at the scroll offset, for example before layout.
        throw new AssertionError("no page shown");
    }

    private static Bitmap loaded(ImageView image) {
        // Pictures load asynchronously, so this polls until the drawable is a BitmapDrawable.
        until(() -> image.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void press(View view, long millis) {
        long down = SystemClock.uptimeMillis();
        // Touches the centre of the 1080x1920 window laid out by show.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 540, 960, 0));
        // Advancing the clock between down and up sets the press length: the tests use 10 ms for a
        // tap and 700 ms for a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 540, 960, 0));
        // The extra 400 ms lets delayed touch handling run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void opensOnThePositionAndATapCloses() throws Exception {
        CirclePicPreviewActivity preview = openFromFeed();
        // The second picture was tapped in the feed, so the pager opens at index 1.
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.view_pager)).getCurrentItem());
        ImageView image = page(preview);
        loaded(image);
        press(image, 10);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void theMirrorButtonReloadsThePageMirrored() throws Exception {
        CirclePicPreviewActivity preview = openFromFeed();
        ImageView image = page(preview);
        Bitmap before = loaded(image);
        ((View) image.getParent()).findViewById(R.id.fab).performClick();
        assertEquals(Color.RED, before.getPixel(0, 0));
        // Waits for a different bitmap object, since the mirrored page arrives as a new load
        // rather than a change to the old bitmap.
        until(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != before);
        assertEquals(Color.BLUE, loaded(image).getPixel(0, 0));
    }

    @Test
    public void longPressSavesARemotePictureOrSaysItFailed() throws Exception {
        CirclePicPreviewActivity preview = openFromFeed();
        ImageView image = page(preview);
        loaded(image);
        // With storage mounted, Save writes a .jpg into the 指南针 folder of external storage and
        // shows the success toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        press(image, 700);
        Service.clickPopupItem("保存");
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "指南针").list()[0].endsWith(".jpg"));

        // With storage unmounted, the same Save shows the failure toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        press(image, 700);
        Service.clickPopupItem("保存");
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLocalPathLoadsFromItsFileAndOffersNoSave() throws Exception {
        File file = Service.picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png"), Color.GREEN);
        // The local extra set to true makes the single url a file path instead of a remote
        // address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CirclePicPreviewActivity.class)
                .putStringArrayListExtra("urls", new ArrayList<>(Collections.singletonList(file.getPath())))
                .putExtra("local", true);
        ImageView image = page(show(intent));
        assertEquals(Color.GREEN, loaded(image).getPixel(0, 0));
        // An equal window count before and after the long press shows that no save popup opened
        // for a local picture.
        int windows = Service.windows().size();
        press(image, 700);
        assertEquals(windows, Service.windows().size());
    }
}
