/*
 * Lets the signed-in user view and edit a profile: nickname, avatar, country and a province/city
 * area. onCreate wires the views and ends by calling loadProfile. loadProfile fetches the current
 * profile on a worker thread and fills the views and the country, province, city and logo fields
 * on the UI thread. Picking a country, an area or a local picture (through onActivityResult and
 * setLocalLogo) changes those same fields. updateProfile then posts all of them as one multipart
 * request and hands the parsed reply to createResultRunnable.
 */
package org.norneto.common.circle.activity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.norneto.common.R;
import org.norneto.common.circle.CircleListAdapter;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.WechatUserInfo;
import org.norneto.common.util.BitmapUtils;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.Logger;
import org.norneto.common.util.NetworkConfig;
import org.norneto.common.util.SessionManager;

/**
 * Keeps the profile state in plain fields that the UI thread and the worker threads both read and
 * write; the view fields are null until onCreate assigns them.
 */
public class ProfileEditActivity extends AppCompatActivity {
    private static final String TAG = ProfileEditActivity.class.getSimpleName();
    private EditText nickNameView;
    private ImageView logoView;
    private TextView countryView;
    private TextView areaView;
    private String country;
    private String province;
    private String city;
    private ProgressBar progressBar;
    /**
     * Path of the picture picked from the album; it is only read by updateProfile when
     * logoUploaded is true.
     */
    private String localLogoPath = "";
    /**
     * Becomes true once a local picture is picked and is never reset here. While it is true, every
     * update attaches the picture again.
     */
    private boolean logoUploaded = false;
    /**
     * Holds either the server image address built in loadProfile or the local path from
     * setLocalLogo. The avatar click opens a preview only while this is non-empty.
     */
    private String logoUrl = "";

    // 1: 服务器上的头像, 2: 本地选择的头像
    private int logoSource = 1;

    /**
     * Builds the action on the worker thread, but the caller must post it with runOnUiThread
     * because it shows a Toast and may finish the activity.
     */
    private <T> Runnable createResultRunnable(final JsonResult<T> result) {
        return new Runnable() {
            @Override
            public void run() {
                // Any non-null result shows retMsg; only a success also closes the screen with
                // RESULT_OK, so a failed update stays open for another try. A null result
                // (non-success HTTP status or empty body) shows nothing and leaves the screen open.
                if (null != result) {
                    Toast.makeText(ProfileEditActivity.this, result.retMsg, Toast.LENGTH_SHORT).show();
                    if (result.retCode == 0) {
                        Intent data = new Intent();

                        setResult(RESULT_OK, data);
                        ProfileEditActivity.this.finish();
                    }
                }
            }
        };
    }

    /**
     * Uses startActivity, not startActivityForResult, so the RESULT_OK set after a successful
     * update is not delivered back to this caller.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ProfileEditActivity.class);
        activity.startActivity(intent);
    }


    /**
     * Takes only the first path of a non-empty list; a null or empty list changes nothing. It sets
     * the path, the upload flag, the preview address and the source together, so the preview and
     * the next update both use the new picture.
     */
    private void setLocalLogo(List<String> paths) {
        if (null != paths && paths.size() > 0) {
            String path = paths.get(0);
            localLogoPath = path;
            logoUploaded = true;
            logoUrl = localLogoPath;
            logoSource = 2;
            // Loads the file at THUMB_SIZE square with a center crop, matching the size given to
            // the avatar view in onCreate.
            Picasso.with(this).load(new File(path))
                    .resize(CircleListAdapter.THUMB_SIZE, CircleListAdapter.THUMB_SIZE)
                    .centerCrop().into(logoView);
        }


    }

    /**
     * Opens a country picker dialog; the listener records the choice both on screen and in the
     * country field that updateProfile sends.
     */
    public void pickCountry() {
        final CountryPicker picker = CountryPicker.newInstance("选择国家");
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String country, String code, String dialCode, int flag) {
                countryView.setText(country);
                ProfileEditActivity.this.country = country;
                // Province and city are cleared for any country other than China, because pickArea
                // only lets them be chosen for China. Picking China again keeps the previous area.
                if (!"中国".equals(country)) {
                    ProfileEditActivity.this.province = "";
                    ProfileEditActivity.this.city = "";
                    areaView.setText("");
                }
                // The listener dismisses the dialog itself through the final picker reference.
                picker.dismiss();

            }
        });
        picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
    }

    /**
     * Works only while the country field equals China exactly; otherwise it shows a notice and
     * returns without opening anything.
     */
    public void pickArea() {
        if (!"中国".equals(country)) {
            Toast.makeText(this, "目前只支持中国填写地区信息", Toast.LENGTH_SHORT).show();
            return;
        }

        // Hides the soft keyboard left open by the nickname field before the area picker is shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nickNameView.getWindowToken(), 0);

        com.lljjcoder.citypickerview.widget.a_2 citypickerview = new com.lljjcoder.citypickerview.widget.a_2.a_3(this).c(20)
                .a("#000000")
                .a(0xA0000000)
                .a(true)
                .b(province)//默认查询的省
                .c(city)//默认查询的市
                .b(Color.parseColor("#000000"))
                .b(true)
                .c(false)
                .d(false)
                .d(7)
                .e(10)
                .a();
        citypickerview.a();
        // The listener's varargs callback is read as province at index 0 and city at index 1, and
        // the area text is those two joined by a space.
        citypickerview.a(new com.lljjcoder.citypickerview.widget.a_2.b_2() {
            @Override
            public void a() {
            }

            @Override
            public void a(String... address) {
                province = address[0];
                city = address[1];
                areaView.setText(province + " " + city);
            }
        });

    }

    /**
     * Runs the request on a new thread, since OkHttp execute() blocks. Every view change is posted
     * back with runOnUiThread.
     */
    public void loadProfile() {
        new Thread() {
            @Override
            public void run() {
                String url = "https://app.example/service/my_wechat_profile";
                OkHttpClient okHttpClient = NetworkConfig.createHttpClient();
                // The session id from SessionManager is the only form field. It identifies whose
                // profile the server returns.
                FormBody formBody = new FormBody.Builder()
                        .add("session_id", SessionManager.getInstance().getSessionId())
                        .build();
                Logger.info(TAG, "url:" + url);
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();
                Response response = null;
                String data = null;
                try {
                    // The TypeToken subclass keeps the generic type JsonResult<WechatUserInfo> at
                    // runtime so Gson can fill the nested result object.
                    Type type = new com.google.gson.reflect.TypeToken<JsonResult<WechatUserInfo>>() {
                    }.getType();
                    response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        data = response.body().string();
                        if (null != data) {
                            final JsonResult<WechatUserInfo> jsonResult = new Gson().fromJson(data, type);
                            // Gson returns null for an empty body. Throwing here sends that case
                            // to the general catch below, which logs the raw data.
                            if (jsonResult == null) {
                                throw new JsonParseException("empty answer");
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String errorMsg = "";
                                    boolean flag = true;
                                    // A retCode of 0 with a result fills the form. A non-zero code
                                    // shows the server's retMsg, and a zero code without a result
                                    // shows a fixed failure text.
                                    if (jsonResult.retCode == 0) {
                                        WechatUserInfo userInfo = jsonResult.result;
                                        if (userInfo != null) {
                                            nickNameView.setText(userInfo.getNickName());
                                            if (null != userInfo.getLocalImageUrl()) {
                                                StringBuilder tmp = new StringBuilder();
                                                // The image address is the service base, then the
                                                // returned path, then "?v=" and the image version.
                                                // For example, path "/a.jpg" with version 3 ends in
                                                // "/a.jpg?v=3", so a new version gets a new address.
                                                tmp.append("https://app.example/service").append(userInfo.getLocalImageUrl())
                                                        .append("?v=").append(userInfo.getLocalImageVersion());

                                                logoUrl = tmp.toString();
                                                // Marks the avatar as coming from the server, so the
                                                // preview is opened with local set to false.
                                                logoSource = 1;
                                                Logger.info(TAG, "userInfo.getLocalImageUrl():" + logoUrl);
                                                Picasso.with(ProfileEditActivity.this).load(logoUrl)
                                                        .resize(CircleListAdapter.THUMB_SIZE, CircleListAdapter.THUMB_SIZE)
                                                        .centerCrop().into(logoView);
                                            }

                                            // The area text is built only from fields that are
                                            // present. Province "P" with city "C" gives "P C",
                                            // province alone gives "P " and city alone gives "C".
                                            StringBuilder sb = new StringBuilder();
                                            if (null != userInfo.getCountry()) {
                                                country = userInfo.getCountry();
                                                countryView.setText(userInfo.getCountry());
                                            }

                                            if (null != userInfo.getProvince()) {
                                                sb.append(userInfo.getProvince()).append(" ");
                                                province = userInfo.getProvince();
                                            }
                                            if (null != userInfo.getCity()) {
                                                sb.append(userInfo.getCity());
                                                city = userInfo.getCity();
                                            }

                                            areaView.setText(sb.toString());
                                        } else {
                                            errorMsg = "获取用户资料失败";
                                            flag = false;
                                        }
                                    } else {
                                        errorMsg = jsonResult.retMsg;
                                        flag = false;
                                    }
                                    if (!flag) {
                                        Toast.makeText(ProfileEditActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } else {
                        // A non-success HTTP status is only logged. The user gets no message and
                        // the form keeps its empty state.
                        Log.e(TAG, "url:" + url + ", server response http code:" + response.code());
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e2) {
                    Log.e(TAG, "data:" + data, e2);
                } finally {
                    // Closes the response in every path, including when execute() threw and
                    // response is still null.
                    IoUtils.closeQuietly(response);
                }
            }
        }.start();
    }

    /**
     * Reads the nickname on the UI thread before starting the worker, because the EditText must
     * not be touched from the background thread.
     */
    public void updateProfile() {
        final String nickName = nickNameView.getText().toString();

        // The progress bar shows at once and is hidden by the worker's finally block, whatever the
        // outcome.
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                // Stays null when the HTTP status is not a success or the body is empty.
                // createResultRunnable then shows nothing.
                JsonResult<String> jsonResult = null;
                String url = "https://app.example/service/my_wechat_profile_update";
                OkHttpClient okHttpClient = NetworkConfig.createHttpClient();
                MultipartBody.Builder builder = new MultipartBody.Builder();
                Response response = null;
                String data = null;
                try {
                    builder.addFormDataPart("session_id", SessionManager.getInstance().getSessionId());
                    builder.addFormDataPart("nick_name", nickName);
                    builder.addFormDataPart("country", country);
                    builder.addFormDataPart("province", province);
                    builder.addFormDataPart("city", city);
                    // The flag is always sent as "true" or "false". The picture part is added only
                    // when it is true.
                    builder.addFormDataPart("logo_uploaded", String.valueOf(logoUploaded));
                    if (logoUploaded) {
                        File logoFile = new File(localLogoPath);
                        // Decodes the picture sampled to about screen size before compressing it
                        // to JPEG, so the full-resolution file is never loaded whole. The local
                        // path is used as the part's file name.
                        byte[] imageBytes = ImageUtils.bitmap2Bytes(BitmapUtils.decodeSampledBitmap(logoFile,
                                ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()), Bitmap.CompressFormat.JPEG);
                        RequestBody file = RequestBody.create(MediaType.parse("image/jpeg"), imageBytes);
                        builder.addFormDataPart("logo_content", localLogoPath, file);
                    }
                    MultipartBody requestBody = builder.build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();
                    Type type = new com.google.gson.reflect.TypeToken<JsonResult<String>>() {
                    }.getType();
                    response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        data = response.body().string();
                        if (null != data) {
                            jsonResult = new Gson().fromJson(data, type);
                        }
                    } else {
                        Log.e(TAG, "url:" + url + ", server response http code:" + response.code());
                    }
                } catch (Exception e) {
                    // Turns any exception, a missing area field or an unreadable picture among
                    // them, into a result with code -100 and the exception message, so the user
                    // still sees a message.
                    jsonResult = new JsonResult<>();
                    jsonResult.retCode = -100;
                    jsonResult.retMsg = e.getMessage();
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    IoUtils.closeQuietly(response);
                    // Posted before the result runnable from the same thread, so the progress bar
                    // is gone before any Toast appears or the activity finishes.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);

                        }
                    });
                }
                // Runs after the finally block. By then jsonResult holds the parsed reply, the
                // -100 error result, or null.
                Runnable runnable = createResultRunnable(jsonResult);
                runOnUiThread(runnable);
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 matches the one passed to the album in onCreate. Only a RESULT_OK reply
        // replaces the avatar.
        switch (requestCode) {
            case 100: {
                if (resultCode == RESULT_OK) {
                    setLocalLogo(org.chengpu.album.Album.parseResult(data));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The avatar and the add button are sized to THUMB_SIZE by changing their existing layout
        // params before the first layout pass, so both show as squares of that size.
        logoView = (ImageView) findViewById(R.id.ivLogo);
        ViewGroup.LayoutParams layoutParams = logoView.getLayoutParams();
        layoutParams.height = CircleListAdapter.THUMB_SIZE;
        layoutParams.width = CircleListAdapter.THUMB_SIZE;

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (logoUrl.length() > 0) {
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(logoUrl);
                    Intent intent = new Intent(ProfileEditActivity.this, CirclePicPreviewActivity.class);
                    intent.putExtra("position", 0);
                    intent.putStringArrayListExtra("urls", urls);
                    // The local extra comes from logoSource, so the preview knows whether the
                    // single entry in urls is a file path or a server address.
                    if (logoSource == 2) {
                        intent.putExtra("local", true);
                    } else {
                        intent.putExtra("local", false);
                    }

                    startActivity(intent);
                }
            }
        });

        ImageView ivAdd = (ImageView) findViewById(R.id.ivAdd);
        ViewGroup.LayoutParams ivAddParams = ivAdd.getLayoutParams();
        ivAddParams.height = CircleListAdapter.THUMB_SIZE;
        ivAddParams.width = CircleListAdapter.THUMB_SIZE;

        // The themed getDrawable overload needs Lollipop or later; older versions use the
        // one-argument form. Both branches set the same scale type.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ivAdd.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ivAdd.setImageDrawable(getResources().getDrawable(R.drawable.ic_add, getTheme()));

        } else {
            ivAdd.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ivAdd.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
        }
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the album for a result with request code 100 and a count of 1, passing
                // the app's primary and dark primary colors.
                org.chengpu.album.Album.start(ProfileEditActivity.this, 100, 1,
                        android.support.v4.content.ContextCompat.getColor(ProfileEditActivity.this, R.color.colorPrimary),
                        android.support.v4.content.ContextCompat.getColor(ProfileEditActivity.this, R.color.colorPrimaryDark));
            }
        });

        Button btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String stringNicName = nickNameView.getText().toString();
                // Accepts 1 to 29 characters by String length. An empty name or a 30-character
                // name shows the limit message and sends nothing.
                if (stringNicName.length() < 1 || stringNicName.length() > 29) {
                    Toast.makeText(ProfileEditActivity.this, "昵称长度限定为1-29个字", Toast.LENGTH_SHORT).show();
                } else {
                    updateProfile();
                }
            }
        });

        // Assigned after the update button's listener is set. That is harmless because the
        // listener reads it only when clicked.
        nickNameView = (EditText) findViewById(R.id.etNickName);
        //设置国家选择
        TextView tvCountryLabel = (TextView) findViewById(R.id.tvCountryLabel);
        // The label, the value text and the button each open the same country picker.
        tvCountryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCountry();
            }
        });
        countryView = (TextView) findViewById(R.id.tvCountry);
        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCountry();
            }
        });
        Button btnCountry = (Button) findViewById(R.id.btnCountry);
        btnCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCountry();
            }
        });

        //地区选择
        TextView tvAreaLabel = (TextView) findViewById(R.id.tvAreaLabel);
        // The same three-view pattern opens the area picker, which enforces the country rule
        // itself.
        tvAreaLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickArea();
            }
        });
        areaView = (TextView) findViewById(R.id.tvArea);
        areaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickArea();
            }
        });
        Button btnArea = (Button) findViewById(R.id.btnArea);
        btnArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickArea();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.sendProgressBar);

        // Called last, once every view field that the loaded profile writes to has been assigned.
        loadProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        // The action bar's up button only finishes this screen. Every other item goes to the
        // superclass, whose return value is passed on.
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                flag = true;
            }
            break;
            default:
                flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }


}
