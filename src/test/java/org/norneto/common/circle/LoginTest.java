/*
 * Drives the WeChat login flow under Robolectric. A post is first created on the backend through
 * Service.call, and the feed is opened. A SendAuth response is then handed to WXEntryActivity as
 * if the WeChat app had answered. The tests check the broadcast sent on success, the
 * SessionManager state, the paired login/logout menu items and the delete label on the feed row.
 * openFeed must run before loggedInMenu, since loggedInMenu reads the activity field that openFeed
 * sets.
 */
package org.norneto.common.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.norneto.Service.call;
import static org.norneto.Service.login;
import static org.norneto.Service.row;
import static org.norneto.Service.text;
import static org.norneto.Service.until;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.Service;
import org.norneto.android.pisces.compass.MainActivity;
import org.norneto.android.pisces.compass.R;
import org.norneto.android.pisces.compass.wxapi.WXEntryActivity;
import org.norneto.common.util.SessionManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set by openFeed and read by loggedInMenu, so it stays null until openFeed has run.
     */
    private MainActivity activity;

    private RecyclerView openFeed() {
        activity = Service.openFeed();
        return activity.findViewById(R.id.swipe_target);
    }

    /**
     * Builds a fresh WXEntryActivity on each call and invokes onResp directly. The code "alice" is
     * what makes the success test end with the user id alice.
     */
    private static void answer(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "alice";
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
    }

    private boolean loggedInMenu() {
        Menu menu = Service.menu(activity);
        // Fails if login and logout are both visible or both hidden, so the returned logout
        // visibility alone tells the login state.
        assertEquals(!menu.findItem(R.id.action_login).isVisible(), menu.findItem(R.id.action_logout).isVisible());
        return menu.findItem(R.id.action_logout).isVisible();
    }

    @Test
    public void aWechatCodeLogsInAndLogoutClearsTheSession() throws Exception {
        // The post belongs to the user who logs in later, so the same row shows no delete label
        // while logged out and shows one once logged in.
        call("post_circle", "session_id", login("alice"), "text_msg", "alice's", "address_type", "0", "address", "");
        RecyclerView list = openFeed();
        until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("", text(row(list, 0), R.id.tvDelete));
        assertFalse(loggedInMenu());

        answer(SendAuth.Resp.ErrCode.ERR_OK);
        // A successful answer sends a broadcast limited to the app's own package; only the first
        // recorded broadcast is checked.
        assertEquals(activity.getPackageName(), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getPackage());
        // The session is filled asynchronously, so this polls instead of asserting at once.
        until(() -> SessionManager.getInstance().getUserId().equals("alice"));
        assertTrue(loggedInMenu());
        assertEquals("删除", text(row(list, 0), R.id.tvDelete));

        // Logout leaves the session id as the empty string, not null, which is what the
        // assertEquals on "" checks.
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", SessionManager.getInstance().getSessionId());
        assertFalse(loggedInMenu());
    }

    @Test
    public void aRefusedAuthShowsTheToastAndStoresNothing() {
        openFeed();
        answer(SendAuth.Resp.ErrCode.ERR_AUTH_DENIED);
        assertEquals("登录失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals("", SessionManager.getInstance().getSessionId());
        assertFalse(loggedInMenu());
    }
}
