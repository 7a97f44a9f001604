/*
 * Tests the circle feed on the launcher's second page, with posts and comments created by
 * Service.call as another client would make them. Before each test, alice is signed in inside the
 * app and bob only at the service, so alice's posts carry her delete action and bob's do not. The
 * tests cover the disk cache shown before any answer and rewritten after one, and paging with a
 * failed load-more followed by a refresh. They also cover a cache folder that cannot be opened,
 * comments with retry, reply and delete, and deleting posts.
 */
package org.norneto.common.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.norneto.Service.call;
import static org.norneto.Service.layout;
import static org.norneto.Service.login;
import static org.norneto.Service.row;
import static org.norneto.Service.text;
import static org.norneto.Service.until;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.Service;
import org.norneto.android.pisces.compass.R;
import org.norneto.cache.CacheFactory;
import org.norneto.cache.DiskCache;
import org.norneto.common.circle.json.CircleInfo;
import org.norneto.common.loadmore.SwipeToLoadLayout;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * Gson needs the full generic type to read the cached list back as CircleInfo objects rather
     * than as maps.
     */
    private static final Type LIST = new TypeToken<List<CircleInfo>>() {
    }.getType();
    private String alice;
    private String bob;

    @Before
    public void logIn() throws Exception {
        // alice's session is saved in the app so the feed acts as her, while bob gets only a
        // session id for direct service calls.
        alice = Service.logInAs("alice");
        bob = login("bob");
    }

    private static RecyclerView openFeed() {
        return Service.openFeed().findViewById(R.id.swipe_target);
    }

    private static DiskCache cache(long maxAge) throws Exception {
        // Each call goes through CacheFactory, which keeps one open disk cache per folder.
        // Instances with different maxAge values therefore read the same entries.
        return CacheFactory.create(RuntimeEnvironment.getApplication(), 1, 1024 * 1024, maxAge, new Gson());
    }

    private static RecyclerView comments(RecyclerView list) {
        // The first post's nested comment list, laid out so its rows exist before any lookup.
        return layout(row(list, 0).findViewById(R.id.recyclerComments), 1000, 1000);
    }

    private static boolean loadingMore(RecyclerView list) {
        try {
            // The field is private, so it is read by reflection from the list's parent, the
            // SwipeToLoadLayout.
            Field loading = SwipeToLoadLayout.class.getDeclaredField("loadingMore");
            loading.setAccessible(true);
            return loading.getBoolean(list.getParent());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String comment(RecyclerView list, int position) {
        return text(comments(list).getLayoutManager().findViewByPosition(position), R.id.tvTextMsg);
    }

    @Test
    public void feedIsTheSecondPageAndShowsTheCacheBeforeAnyAnswer() throws Exception {
        CircleInfo cached = new CircleInfo();
        cached.setTextMsg("cached");
        cached.setAppName("compass");
        // Stored under circle_list, the key the list test later reads back after the feed's
        // answer.
        cache(TimeUnit.DAYS.toMillis(3)).put("circle_list", Collections.singletonList(cached));
        // With the network down, the item can only come from the cache, and it is expected right
        // after setup, with no waiting.
        Service.offline(() -> {
            RecyclerView list = openFeed();
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("cached", text(row(list, 0), R.id.tvMsg));
        });
    }

    @Test
    public void anExpiredCacheEntryReadsAsAbsent() throws Exception {
        cache(TimeUnit.DAYS.toMillis(3)).put("app_list", Collections.singletonList(new CircleInfo()));
        assertEquals(1, ((List<?>) cache(TimeUnit.DAYS.toMillis(3)).get("app_list", LIST)).size());
        // The sleep lets at least a few milliseconds pass, so the entry's age exceeds maxAge 1 on
        // the next read.
        Thread.sleep(5);
        assertNull(cache(1).get("app_list", LIST));
        // The expired read removed the entry, so even a three-day maxAge now finds nothing.
        assertNull(cache(TimeUnit.DAYS.toMillis(3)).get("app_list", LIST));
    }

    @Test
    public void listShowsThePostsWithOwnDeleteAndIsCachedAgain() throws Exception {
        call("post_circle", "session_id", bob, "text_msg", "bob's", "address_type", "0", "address", "");
        // alice posts after bob, with an address and one picture, and is expected in row 0.
        call("post_circle", "session_id", alice, "text_msg", "alice's", "address_type", "1", "address", "杭州市",
                "picture_size", "1", "picture0", Service.png(Color.RED, Color.RED));

        RecyclerView list = openFeed();
        until(() -> list.getAdapter().getItemCount() == 2);
        View own = row(list, 0);
        assertEquals("alice", text(own, R.id.tvNickName));
        assertEquals("alice's", text(own, R.id.tvMsg));
        assertEquals("杭州市", text(own, R.id.tvPositionName));
        assertEquals("删除", text(own, R.id.tvDelete));
        assertEquals(1, ((RecyclerView) own.findViewById(R.id.recyclerPictures)).getAdapter().getItemCount());
        View other = row(list, 1);
        assertEquals("bob's", text(other, R.id.tvMsg));
        // Another user's post shows an empty delete label.
        assertEquals("", text(other, R.id.tvDelete));
        // The empty address given with address_type 0 leaves the position view gone.
        assertEquals(View.GONE, other.findViewById(R.id.tvPositionName).getVisibility());
        // The answer is written back to the cache, with the newest post first.
        List<CircleInfo> cached = cache(TimeUnit.DAYS.toMillis(3)).get("circle_list", LIST);
        assertEquals("alice's", cached.get(0).getTextMsg());
    }

    @Test
    public void loadMoreAppendsUntilTheLastPageAfterAFailureAndRefreshStartsAgain() throws Exception {
        // 25 posts are meant to give a first page of 20 and a second page of 5.
        for (int i = 0; i < 25; i++) {
            call("post_circle", "session_id", bob, "text_msg", "post " + i, "address_type", "0", "address", "");
        }
        RecyclerView list = openFeed();
        until(() -> list.getAdapter().getItemCount() == 20);
        // Laying the list out creates its rows so that scrollBy can move it.
        row(list, 0);
        Service.offline(() -> {
            // Scrolling far down with the network down triggers load-more at once. The flag is set
            // synchronously and is cleared only after the request fails.
            list.scrollBy(0, 100000);
            assertTrue(loadingMore(list));
            until(() -> !loadingMore(list));
        });
        assertEquals(20, list.getAdapter().getItemCount());
        // A small scroll up and then down again gives a new dy > 0 at the bottom, which starts the
        // load again.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        until(() -> list.getAdapter().getItemCount() == 25);
        Field enabled = SwipeToLoadLayout.class.getDeclaredField("loadMoreEnabled");
        enabled.setAccessible(true);
        // After the short last page arrives, load-more is expected to be switched off.
        assertFalse((Boolean) enabled.get(list.getParent()));

        call("post_circle", "session_id", bob, "text_msg", "fresh", "address_type", "0", "address", "");
        // The refresh is started through the listener the layout holds, as a pull gesture would
        // start it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        // A refresh replaces the list with the first page of 20 out of 26 posts, instead of
        // appending to it.
        until(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(0);
        assertEquals("fresh", text(row(list, 0), R.id.tvMsg));
    }

    @Test
    public void aCacheThatCanNotBeOpenedStillShowsTheList() throws Exception {
        // A plain file at the cache folder's path keeps the disk cache from opening; the list must
        // still load from the service.
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "disk_cache").createNewFile();
        call("post_circle", "session_id", bob, "text_msg", "bob's", "address_type", "0", "address", "");
        RecyclerView list = openFeed();
        until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("bob's", text(row(list, 0), R.id.tvMsg));
    }

    @Test
    public void aFailedCommentCanBeSentAgainThenReplyAndDeleteOwnComment() throws Exception {
        call("post_circle", "session_id", bob, "text_msg", "bob's", "address_type", "0", "address", "");
        // circle_id 1 refers to bob's post just made, the first post after the store was emptied
        // for this test.
        call("comment_add", "session_id", bob, "circle_id", 1, "type_id", 0, "text_msg", "hi");
        RecyclerView list = openFeed();
        until(() -> list.getAdapter().getItemCount() == 1);
        View post = row(list, 0);
        post.findViewById(R.id.ivComment).performClick();
        assertEquals(View.VISIBLE, post.findViewById(R.id.llComment).getVisibility());
        ((EditText) post.findViewById(R.id.etComment)).setText("nice");
        Service.offline(() -> {
            // While the comment is being sent, the button is not clickable. It becomes clickable
            // again after the offline send fails.
            post.findViewById(R.id.btnComment).performClick();
            assertFalse(post.findViewById(R.id.btnComment).isClickable());
            until(() -> post.findViewById(R.id.btnComment).isClickable());
        });
        // The typed text survives the failure, so the same comment can be sent again.
        assertEquals("nice", ((EditText) post.findViewById(R.id.etComment)).getText().toString());
        post.findViewById(R.id.btnComment).performClick();
        until(() -> comments(list).getAdapter().getItemCount() == 2);
        assertEquals("alice：nice", comment(list, 1));
        // Rebinding all rows must keep the new comment, which shows it lives in the post's data
        // and not only in the nested adapter.
        list.getAdapter().notifyDataSetChanged();
        assertEquals(2, comments(list).getAdapter().getItemCount());

        // Tapping bob's comment turns the input into a reply to him.
        comments(list).getLayoutManager().findViewByPosition(0).findViewById(R.id.tvTextMsg).performClick();
        assertEquals("回复bob", ((EditText) post.findViewById(R.id.etComment)).getHint().toString());
        ((EditText) post.findViewById(R.id.etComment)).setText("thanks");
        post.findViewById(R.id.btnComment).performClick();
        until(() -> comments(list).getAdapter().getItemCount() == 3);
        assertEquals("alice回复bob：thanks", comment(list, 2));

        // Long-pressing alice's own comment opens a popup whose delete item removes that comment.
        comments(list).getLayoutManager().findViewByPosition(1).findViewById(R.id.tvTextMsg).performLongClick();
        Service.clickPopupItem("删除");
        until(() -> comments(list).getAdapter().getItemCount() == 2);
        assertEquals("alice回复bob：thanks", comment(list, 1));
        // The deletion also survives a rebind of all rows.
        list.getAdapter().notifyDataSetChanged();
        assertEquals("alice回复bob：thanks", comment(list, 1));
    }

    @Test
    public void deleteOwnPostAndARefusalChangesNothing() throws Exception {
        call("post_circle", "session_id", bob, "text_msg", "bob's", "address_type", "0", "address", "");
        call("post_circle", "session_id", alice, "text_msg", "alice's", "address_type", "0", "address", "");
        RecyclerView list = openFeed();
        until(() -> list.getAdapter().getItemCount() == 2);
        // bob deletes his post at the service while the app still shows it.
        call("circle_delete", "session_id", bob, "circle_id", 1);
        View bobs = row(list, 1);
        bobs.findViewById(R.id.ivComment).performClick();
        ((EditText) bobs.findViewById(R.id.etComment)).setText("late");
        bobs.findViewById(R.id.btnComment).performClick();
        // The service refuses the comment. The list and the typed text stay as they were.
        until(() -> "圈子已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("late", ((EditText) bobs.findViewById(R.id.etComment)).getText().toString());

        // Row 0 is alice's own post; deleting it leaves only bob's.
        row(list, 0).findViewById(R.id.tvDelete).performClick();
        until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("bob's", text(row(list, 0), R.id.tvMsg));
    }
}
