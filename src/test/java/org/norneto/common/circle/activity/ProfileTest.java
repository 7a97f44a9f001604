/*
 * Covers the profile screens reached from the feed. Tapping a post's avatar opens ProfileActivity,
 * the my-topic menu item opens MyTopicActivity, and its my-profile item opens ProfileEditActivity.
 * logIn runs before each test and keeps the session id in alice for direct backend calls through
 * Service.call. editMyProfile walks the menu chain and waits for the nickname to load before a
 * test edits. Saves are checked by reading the profile back with wechat_profile: localImageVersion
 * is 1 after an avatar upload and stays 0 when the update fails.
 */
package org.norneto.common.circle.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.norneto.Service.call;
import static org.norneto.Service.login;
import static org.norneto.Service.row;
import static org.norneto.Service.text;
import static org.norneto.Service.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.Service;
import org.norneto.android.pisces.compass.MainActivity;
import org.norneto.android.pisces.compass.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Session id of the logged-in user, used for the seeding calls and for reading profiles back.
     */
    private String alice;
    /**
     * Assigned by a test or by editMyProfile; null until then.
     */
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        alice = Service.logInAs("alice");
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the next plainly started activity, so each call must follow the click that
        // launched that screen.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private ProfileEditActivity editMyProfile() {
        main = Service.openFeed();
        shadowOf(main).clickMenuItem(R.id.action_my_topic);
        MyTopicActivity topics = next(main, MyTopicActivity.class);
        shadowOf(topics).clickMenuItem(R.id.action_my_profile);
        ProfileEditActivity edit = next(topics, ProfileEditActivity.class);
        // The edit screen fills its fields asynchronously; waiting for the nickname ensures loaded
        // values do not overwrite the test's edits.
        until(() -> text(edit.findViewById(android.R.id.content), R.id.etNickName).equals("alice"));
        return edit;
    }

    private static void pickAvatar(ProfileEditActivity edit, File avatar) {
        edit.findViewById(R.id.ivAdd).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Answers the avatar pick with the file's Uri as the result data.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(avatar)));
    }

    private static void choose(int position) {
        // Dialogs open asynchronously, so this waits until the latest dialog is a showing
        // AlertDialog before clicking its list.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        until(() -> true);
    }

    private JsonObject profile(String user) throws Exception {
        // Reads any user's profile with the logged-in session and returns its result object.
        return call("wechat_profile", "session_id", alice, "user_id", user).getAsJsonObject("result");
    }

    @Test
    public void anAvatarTapOpensTheUsersProfile() throws Exception {
        String bob = login("bob");
        // logo_uploaded false saves these fields without an avatar.
        call("my_wechat_profile_update", "session_id", bob, "nick_name", "Bob", "country", "中国", "province", "浙江",
                "city", "杭州", "logo_uploaded", "false");
        call("post_circle", "session_id", bob, "text_msg", "bob's", "address_type", "0", "address", "");
        main = Service.openFeed();
        RecyclerView list = main.findViewById(R.id.swipe_target);
        until(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.ivLogo).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        until(() -> text(profile.findViewById(android.R.id.content), R.id.tvNickName).equals("Bob"));
        assertEquals("中国", text(profile.findViewById(android.R.id.content), R.id.tvCountry));
        // The area text is province and city, each followed by a space, hence the trailing space.
        assertEquals("浙江 杭州 ", text(profile.findViewById(android.R.id.content), R.id.tvArea));
    }

    @Test
    public void myTopicsListOnlyMyPosts() throws Exception {
        String bob = login("bob");
        // One post by each user; the my-topic list must show only the logged-in user's post.
        call("post_circle", "session_id", alice, "text_msg", "mine", "address_type", "0", "address", "");
        call("post_circle", "session_id", bob, "text_msg", "his", "address_type", "0", "address", "");
        main = Service.openFeed();
        shadowOf(main).clickMenuItem(R.id.action_my_topic);
        MyTopicActivity topics = Robolectric.buildActivity(MyTopicActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = topics.findViewById(R.id.swipe_target);
        until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("mine", text(row(list, 0), R.id.tvMsg));
    }

    @Test
    public void anEditIsSavedAndReadsBack() throws Exception {
        ProfileEditActivity edit = editMyProfile();
        ((EditText) edit.findViewById(R.id.etNickName)).setText("Alice Li");
        edit.findViewById(R.id.btnCountry).performClick();
        choose(0);
        assertEquals("中国", text(edit.findViewById(android.R.id.content), R.id.tvCountry));
        edit.findViewById(R.id.btnArea).performClick();
        // The area takes two dialogs, province item 3 and then city item 0, giving 浙江 杭州.
        choose(3);
        choose(0);
        assertEquals("浙江 杭州", text(edit.findViewById(android.R.id.content), R.id.tvArea));

        pickAvatar(edit, Service.picture(new File(edit.getCacheDir(), "avatar.png"), Color.GREEN));
        edit.findViewById(R.id.btnUpdate).performClick();
        // A successful update finishes the screen.
        until(edit::isFinishing);

        JsonObject profile = profile("alice");
        assertEquals("Alice Li", profile.get("nickName").getAsString());
        assertEquals("中国", profile.get("country").getAsString());
        assertEquals("浙江", profile.get("province").getAsString());
        assertEquals("杭州", profile.get("city").getAsString());
        // One avatar upload leaves localImageVersion at 1.
        assertEquals(1, profile.get("localImageVersion").getAsInt());
    }

    @Test
    public void anAvatarThatCanNotBeReadFailsTheUpdateAndKeepsTheScreen() throws Exception {
        ProfileEditActivity edit = editMyProfile();
        File avatar = Service.picture(new File(edit.getCacheDir(), "avatar.png"), Color.GREEN);
        pickAvatar(edit, avatar);
        // Deleting the file after the pick but before the update makes the avatar unreadable when
        // the update runs.
        avatar.delete();
        edit.findViewById(R.id.btnUpdate).performClick();
        // A hidden progress bar marks the end of the update attempt; afterwards the screen must
        // still be open and the version still 0.
        until(() -> edit.findViewById(R.id.sendProgressBar).getVisibility() == View.GONE);
        Thread.sleep(100);
        until(() -> true);
        assertFalse(edit.isFinishing());
        assertEquals(0, profile("alice").get("localImageVersion").getAsInt());
    }

    @Test
    public void aNicknameOutsideOneTo29GivesTheToastAndSendsNothing() throws Exception {
        ProfileEditActivity edit = editMyProfile();
        // The empty string and 30 characters sit just outside the allowed range of 1 to 29.
        for (String name : new String[]{"", "123456789012345678901234567890"}) {
            ShadowToast.reset();
            ((EditText) edit.findViewById(R.id.etNickName)).setText(name);
            edit.findViewById(R.id.btnUpdate).performClick();
            assertEquals("昵称长度限定为1-29个字", ShadowToast.getTextOfLatestToast());
        }
        until(() -> true);
        assertFalse(edit.isFinishing());
        // The unchanged stored nickname shows that no update was sent.
        assertEquals("alice", profile("alice").get("nickName").getAsString());
    }

    @Test
    public void anotherCountryClearsTheAreaAndRefusesTheAreaPicker() throws Exception {
        // Seeds a Chinese area so that the edit screen starts with an area to clear.
        call("my_wechat_profile_update", "session_id", alice, "nick_name", "alice", "country", "中国", "province", "浙江",
                "city", "杭州", "logo_uploaded", "false");
        ProfileEditActivity edit = editMyProfile();
        until(() -> text(edit.findViewById(android.R.id.content), R.id.tvArea).equals("浙江 杭州"));
        edit.findViewById(R.id.btnCountry).performClick();
        // Country item 1 is stored as 美国; choosing it empties the area, and the area button then
        // refuses with a toast.
        choose(1);
        assertEquals("", text(edit.findViewById(android.R.id.content), R.id.tvArea));
        edit.findViewById(R.id.btnArea).performClick();
        assertEquals("目前只支持中国填写地区信息", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.btnUpdate).performClick();
        // The update still succeeds, saving the new country with an empty province.
        until(edit::isFinishing);
        JsonObject profile = profile("alice");
        assertEquals("美国", profile.get("country").getAsString());
        assertEquals("", profile.get("province").getAsString());
    }
}
