/*
 * Shows one user's profile. start2 opens the screen with a user id as an intent extra, and
 * onCreate reads that id, binds the views, then calls fetchProfile. fetchProfile posts the session
 * id and user id on a background thread and parses the JSON reply into JsonResult<WechatUserInfo>.
 * It then passes the result to the UI thread, which fills the views or shows a toast. The userId
 * and view fields are written in onCreate before the thread starts, so fetchProfile must not run
 * before onCreate. HTTP, I/O and parse failures are only logged.
 */
package org.norneto.common.circle.activity;

import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.picasso.Picasso;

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

public class ProfileActivity extends AppCompatActivity {
    private static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * Taken from the "user_id" extra in onCreate and read later by the request thread.
     */
    private String userId;

    private TextView nickNameView;
    private TextView countryView;
    private TextView areaView;
    private ImageView sexView;
    private ImageView avatarView;
    private android.support.v7.app.ActionBar actionBar;

    /**
     * The extra key "user_id" must match the key read in onCreate.
     */
    public static void start2(Activity activity, String userId) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        activity.startActivity(intent);
    }

    public void fetchProfile() {
        // OkHttp's execute() blocks, and Android forbids network calls on the main thread, so the
        // request runs on its own thread.
        Thread requestThread = new Thread() {
            @Override
            public void run() {
                Response response = null;
                String data = null;
                OkHttpClient client = NetworkConfig.createHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("session_id", SessionManager.getInstance().getSessionId())
                        .add("user_id", userId)
                        .build();
                Logger.info(TAG, "url:" + "https://api.example/service/wechat_profile");
                Request request = new Request.Builder().url("https://api.example/service/wechat_profile").post(formBody).build();
                try {
                    // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
                    // a WechatUserInfo for result instead of a generic map.
                    Type type = new com.google.gson.reflect.TypeToken<JsonResult<WechatUserInfo>>() {}.getType();
                    response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        data = response.body().string();
                        // A null or empty body ends the request silently, with no toast.
                        if (data != null) {
                            final JsonResult<WechatUserInfo> jsonResult = new Gson().fromJson(data, type);
                            if (jsonResult == null) {
                                // Gson returns null for empty input, and this exception is caught
                                // below and logged with the raw body.
                                throw new JsonParseException("empty answer");
                            }
                            // Views may only be touched on the UI thread, and jsonResult is final
                            // so this Runnable can capture it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean success = false;
                                    String errMsg = "";
                                    // Only retCode 0 fills the views. Any other code toasts the
                                    // server's retMsg.
                                    if (jsonResult.retCode == 0) {
                                        WechatUserInfo userInfo = jsonResult.result;
                                        if (userInfo != null) {
                                            nickNameView.setText(userInfo.getNickName());
                                            if (userInfo.getCountry() != null) {
                                                countryView.setText(userInfo.getCountry());
                                            }
                                            // For example, province "Hubei" and city "Wuhan" give
                                            // "Hubei Wuhan " with a trailing space. If both are
                                            // null, the empty string clears the view.
                                            String area = "";
                                            if (userInfo.getProvince() != null) {
                                                area = userInfo.getProvince() + " ";
                                            }
                                            if (userInfo.getCity() != null) {
                                                area += userInfo.getCity() + " ";
                                            }
                                            areaView.setText(area);

                                            if (userInfo.getLocalImageUrl() != null) {
                                                String logoUrl = "https://api.example/service" + userInfo.getLocalImageUrl() + "?v=" + userInfo.getLocalImageVersion();
                                                Logger.info(TAG, "userInfo.getLocalImageUrl():" + logoUrl);
                                                // Resizing to a THUMB_SIZE square and then
                                                // center-cropping fills the view without stretching
                                                // the picture.
                                                Picasso.with(ProfileActivity.this).load(logoUrl).resize(CircleListAdapter.THUMB_SIZE, CircleListAdapter.THUMB_SIZE).centerCrop().into(avatarView);
                                            }
                                            // Only 1 and 2 set an icon. Any other value leaves
                                            // whatever the layout shows.
                                            if (userInfo.getSex() == 1) {
                                                sexView.setImageDrawable(getResources().getDrawable(R.drawable.male));
                                            } else if (userInfo.getSex() == 2) {
                                                sexView.setImageDrawable(getResources().getDrawable(R.drawable.female));
                                            }
                                            success = true;
                                        } else {
                                            // A success code with a null result still counts as a
                                            // failure and shows this fixed message.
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
                        // A non-2xx status is logged only, and the user sees nothing.
                        Log.e(TAG, "url:https://api.example/service/wechat_profile, server response http code:" + response.code());
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    // Catches parse errors, including the JsonParseException thrown above. The raw
                    // body is logged to help find bad payloads.
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    // Runs on every path, so the response body is released even after an
                    // exception.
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

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This must happen before fetchProfile, since the request thread reads userId.
        userId = getIntent().getStringExtra("user_id");
        avatarView = (ImageView) findViewById(R.id.ivLogo);
        nickNameView = (TextView) findViewById(R.id.tvNickName);
        sexView = (ImageView) findViewById(R.id.ivSex);
        countryView = (TextView) findViewById(R.id.tvCountry);
        areaView = (TextView) findViewById(R.id.tvArea);

        // Called after all views are bound, so the UI-thread callback never sees unset view
        // fields.
        fetchProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled above, and it simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
