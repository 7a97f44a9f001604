/*
 * Builds the about screen: this app's name, version and icon, a link line, an optional group-info
 * text taken from the launching intent, and a list of other apps. onCreate opens a disk cache and
 * then calls loadAppList. On a background thread, that method reads the list from the cache or, on
 * a miss, fetches JSON over HTTP and caches any non-empty result. showApps drops this app's own
 * package from the list and hands the rest to AppListAdapter on the UI thread. The cache field is
 * shared with that thread and stays null if opening the cache fails.
 */
package org.norneto.common;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.norneto.cache.CacheFactory;
import org.norneto.cache.DiskCache;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 关于页面
 */
public class CommAboutActivity extends AppCompatActivity {
    private static final String TAG = CommAboutActivity.class.getSimpleName();
    private DiskCache appCache;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the AppUtils calls below, which rely on the context it registers.
        Utils.init(this);
        setContentView(R.layout.activity_about);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView titleTextView = (TextView) findViewById(R.id.textView_appname);
        titleTextView.setText(AppUtils.getAppName() + "（" + AppUtils.getAppVersionName() + "）");

        ImageView iv = (ImageView) this.findViewById(R.id.imageView);
        iv.setImageDrawable(AppUtils.getAppIcon());

        TextView textViewWorkshop = (TextView) findViewById(R.id.textViewWorkshop);
        // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod makes that span
        // clickable.
        textViewWorkshop.setText(Html.fromHtml("<a href=\"https://www.workshop.example\">示例团队</a>出品"));
        textViewWorkshop.setMovementMethod(LinkMovementMethod.getInstance());

        //显示交流qq群
        String qqInfo = getIntent().getStringExtra("qq_group_info");
        // Only a non-empty extra replaces the text; otherwise the layout's own text remains.
        if (qqInfo != null && qqInfo.length() > 0) {
            TextView textViewMore = (TextView) findViewById(R.id.textViewMore);
            textViewMore.setText(qqInfo);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_app);

        try {
            int cacheVersion = AppUtils.getAppVersionCode();
            // The limits are 1,048,576 bytes and three days, which is 259,200,000 ms.
            long maxSize = 1 * 1024 * 1024; // 1M
            long maxAge = TimeUnit.DAYS.toMillis(3);
            appCache = CacheFactory.create(this, cacheVersion, maxSize, maxAge, new Gson());
        } catch (IOException e) {
            // When opening fails, appCache stays null and loadAppList goes straight to the
            // network.
            e.printStackTrace();
        }

        //加载app列表
        loadAppList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();

        // The action-bar up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    private void loadAppList() {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient httpClient;
                Request request;
                Response response = null;
                String data = null;
                // The server is sent this app's package name as a query parameter.
                String url = "https://www.workshop.example/app_list_json.jsp?packageName=" + AppUtils.getAppPackageName();
                httpClient = new OkHttpClient();
                request = new Request.Builder()
                        .url(url)
                        .build();
                try {
                    Type listType = new TypeToken<List<AppInfo>>() {
                    }.getType();
                    // Without a cache, when it could not be opened, the list comes from the net.
                    List<AppInfo> list = appCache == null ? null : appCache.get("app_list", listType);
                    if (list == null) {
                        Log.i(TAG, "app list cache not found, update from net.");
                        response = httpClient.newCall(request).execute();
                        data = response.body().string();
                        if (data != null) {
                            Gson gson = new Gson();
                            list = gson.fromJson(data, listType);
                            // Null or empty lists are not cached, so the next visit fetches again.
                            if (list != null && list.size() > 0 && appCache != null) {
                                appCache.put("app_list", list);
                            }
                        }
                    } else {
                        Log.i(TAG, "app list cache found.");
                    }

                    // A null list makes showApps throw inside its own try block, which logs the
                    // error and shows nothing.
                    showApps(list);
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                } catch (Exception ex) {
                    // Failures other than IO, such as malformed JSON, are logged together with the
                    // raw response text.
                    Log.e(TAG, "data:" + data, ex);
                } finally {
                    // Runs on every outcome, including parse failures; response is still null
                    // after a cache hit.
                    CloseUtils.closeIOQuietly(response);
                }
            }
        }.start();
    }

    /**
     * Called from the loader thread. The filtering runs there, and only the layout manager and a
     * new adapter are set on the UI thread.
     */
    private void showApps(List<AppInfo> apps) {
        try {
            String myPackageName = getPackageName();
            final List<AppInfo> visibleApps = new ArrayList<>();
            for (int i = 0; i < apps.size(); i++) {
                AppInfo app = apps.get(i);

                // equals is called on this app's package name, so an entry whose package name is
                // null does not match and is kept.
                if (myPackageName.equals(app.getPackageName())) {
                    continue;
                }
                visibleApps.add(app);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManager ll = new LinearLayoutManager(CommAboutActivity.this);
                    recyclerView.setLayoutManager(ll);

                    final AppListAdapter listAdapter = new AppListAdapter(CommAboutActivity.this, visibleApps);
                    recyclerView.setAdapter(listAdapter);

                }
            });

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }
}
