package org.norneto.common.circle.activity;

import a.ab;
import a.p;
import a.w;
import a.z;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.c;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.e;
import com.f.a.t;

import java.io.IOException;
import java.lang.reflect.Type;

import org.norneto.common.R;
import org.norneto.common.circle.CircleListAdapter;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.WechatUserInfo;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.Logger;
import org.norneto.common.util.NetworkConfig;
import org.norneto.common.util.SessionManager;

/**
 * Shows the profile of the user passed in the "user_id" extra. It loads on a background thread and
 * fills the views on the UI thread.
 */
public class ProfileActivity extends c {
    private static final String TAG = ProfileActivity.class.getSimpleName();

    private String userId;

    private TextView nickNameView;
    private TextView countryView;
    private TextView areaView;
    private ImageView sexView;
    private ImageView avatarView;
    private android.support.v7.app.a_2 actionBar;

    public static void start2(Activity activity, String userId) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        // The key must match the one read in onCreate.
        intent.putExtra("user_id", userId);
        activity.startActivity(intent);
    }

    public void fetchProfile() {
        // The request runs off the main thread. Views are only touched inside runOnUiThread.
        Thread requestThread = new Thread() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can close it on every path,
                // including parse failures.
                ab response = null;
                String data = null;
                w client = NetworkConfig.createHttpClient();
                p formBody = new p.a_2()
                        .a("session_id", SessionManager.getInstance().getSessionId())
                        .a("user_id", userId)
                        .a();
                Logger.info(TAG, "url:" + "https://api.example/service/wechat_profile");
                z request = new z.a_2().a("https://api.example/service/wechat_profile").a(formBody).b();
                try {
                    // The anonymous subclass keeps the generic argument
                    // JsonResult<WechatUserInfo>, which a plain class literal would lose to
                    // erasure.
                    Type type = new com.c.a.c.a_2<JsonResult<WechatUserInfo>>() {}.b();
                    response = client.a(request).a();
                    if (response.c()) {
                        data = response.f().f();
                        // A null body ends the request silently, with no toast.
                        if (data != null) {
                            final JsonResult<WechatUserInfo> jsonResult = new e().a(data, type);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A toast appears only on failure. errMsg stays "" on success.
                                    boolean success = false;
                                    String errMsg = "";
                                    // A non-zero retCode shows the server's retMsg as the error.
                                    if (jsonResult.retCode == 0) {
                                        WechatUserInfo userInfo = jsonResult.result;
                                        if (userInfo != null) {
                                            nickNameView.setText(userInfo.getNickName());
                                            // A null country leaves the view's existing text.
                                            if (userInfo.getCountry() != null) {
                                                countryView.setText(userInfo.getCountry());
                                            }
                                            // Province "P" and city "C" give "P C " with a
                                            // trailing space. If both are null the view is set to
                                            // "".
                                            String area = "";
                                            if (userInfo.getProvince() != null) {
                                                area = userInfo.getProvince() + " ";
                                            }
                                            if (userInfo.getCity() != null) {
                                                area += userInfo.getCity() + " ";
                                            }
                                            areaView.setText(area);

                                            if (userInfo.getLocalImageUrl() != null) {
                                                // The version in the query makes a new image version
                                                // a distinct URL. For example, path "/img/1.jpg"
                                                // with version 3 gives ".../service/img/1.jpg?v=3".
                                                String logoUrl = "https://api.example/service" + userInfo.getLocalImageUrl() + "?v=" + userInfo.getLocalImageVersion();
                                                Logger.info(TAG, "userInfo.getLocalImageUrl():" + logoUrl);
                                                t.a(ProfileActivity.this).a(logoUrl).a(CircleListAdapter.THUMB_SIZE, CircleListAdapter.THUMB_SIZE).b().a(avatarView);
                                            }
                                            // Any value other than 1 or 2 leaves the icon
                                            // unchanged.
                                            if (userInfo.getSex() == 1) {
                                                sexView.setImageDrawable(getResources().getDrawable(R.drawable.male));
                                            } else if (userInfo.getSex() == 2) {
                                                sexView.setImageDrawable(getResources().getDrawable(R.drawable.female));
                                            }
                                            success = true;
                                        } else {
                                            errMsg = "获取用户资料失败";
                                        }
                                    } else {
                                        errMsg = jsonResult.retMsg;
                                    }
                                    if (!success) {
                                        Toast.makeText(ProfileActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } else {
                        // Non-success HTTP codes are only logged; the user sees no toast.
                        Log.e(TAG, "url:https://api.example/service/wechat_profile, server response http code:" + response.b());
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    // data is still null if the failure happened before the body was read.
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    IoUtils.closeQuietly(response);
                }
            }
        };
        requestThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        actionBar = g_();

        if (actionBar != null) {
            actionBar.a(true);
        }

        // Read before fetchProfile, whose thread reads this field.
        userId = getIntent().getStringExtra("user_id");
        avatarView = (ImageView) findViewById(R.id.ivLogo);
        nickNameView = (TextView) findViewById(R.id.tvNickName);
        sexView = (ImageView) findViewById(R.id.ivSex);
        countryView = (TextView) findViewById(R.id.tvCountry);
        areaView = (TextView) findViewById(R.id.tvArea);

        // Called last because the callback writes to the views bound above.
        fetchProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
