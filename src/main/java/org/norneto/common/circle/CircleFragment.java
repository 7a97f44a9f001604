/*
 * Shows a circle list in a RecyclerView whose refresh and load-more gestures go to a
 * CircleListAdapter, and lets the user post images or sign in with WeChat. When a session exists,
 * the floating button opens a camera-or-album picker; otherwise it starts a WeChat auth request.
 * The auth code comes back as a CODE_EVENT broadcast and is traded for a session on a background
 * thread. SessionManager saves that session, and updateLoginState then resyncs the login flag and
 * menu items. Picked images go to BEditCircleActivity. The code receiver lives from onCreateView
 * to onDestroyView.
 */
package org.norneto.common.circle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.chengpu.album.Album;
import org.chengpu.album.util.DateFormatUtils;
import org.norneto.common.R;
import org.norneto.common.circle.activity.BEditCircleActivity;
import org.norneto.common.circle.activity.MyTopicActivity;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.SessionInfo;
import org.norneto.common.loadmore.RefreshCallback;
import org.norneto.common.loadmore.RetryCallback;
import org.norneto.common.loadmore.SwipeToLoadLayout;
import org.norneto.common.util.NetworkConfig;
import org.norneto.common.util.SessionManager;

public class CircleFragment extends Fragment implements CircleHost {
    private static final String TAG = CircleFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private SwipeToLoadLayout swipeLayout;
    private CircleListAdapter presenter;
    FloatingActionButton fab;
    private IWXAPI wxApi;
    /**
     * Feeds the auth state field so that each request gets a distinct value: the first is "__0",
     * the next "__1".
     */
    private AtomicInteger stateCounter = new AtomicInteger(0);
    private MenuItem loginItem;
    private MenuItem logoutItem;
    /**
     * Mirrors whether SessionManager holds a non-empty session id. Only updateLoginState sets it,
     * and the button and menu handlers read it.
     */
    private boolean loggedIn = false;
    private String sessionId = "";
    /**
     * Path the camera was told to write to; read back when request 102 returns, and kept in the
     * saved state since the app may be killed while the camera is open.
     */
    private String photoPath;
    /**
     * Receives the code that WXEntryActivity broadcasts after a WeChat auth.
     */
    private BroadcastReceiver codeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            login(intent.getStringExtra("code"));
        }
    };

    /**
     * Trades the code for a session on the service and stores it.
     */
    private void login(final String code) {
        // Runs on a new thread because execute() blocks on the network; everything that touches
        // views is posted back through runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                FormBody body = new FormBody.Builder()
                        .add("app_name", CircleSettings.getInstance().getCircleId())
                        .add("code", code)
                        .build();
                Request request = new Request.Builder().url("https://api.example/service/wechat_login").post(body).build();
                // Try-with-resources closes the response after the body is read, on success or
                // failure.
                try (Response response = NetworkConfig.createHttpClient().newCall(request).execute()) {
                    final JsonResult<SessionInfo> result = new Gson().fromJson(response.body().string(),
                            new TypeToken<JsonResult<SessionInfo>>() {
                            }.getType());
                    // Gson returns null for an empty body. Throwing here sends that case to the
                    // catch below, the same as a network or parse error.
                    if (result == null) {
                        throw new JsonParseException("empty answer");
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only retCode 0 stores result.result as the session, updates the menu
                            // and redraws the list. Any other code shows retMsg as a toast and
                            // leaves the stored session as it was.
                            if (result.retCode == 0) {
                                SessionManager.getInstance().saveSession(result.result);
                                updateLoginState();
                                presenter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(getContext(), result.retMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure is only logged, so the user sees no message and the login state
                    // does not change.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.start();
    }

    /**
     * Offers two choices. Index 0 shoots a new photo. Any other index opens the album picker under
     * request code 100, and onActivityResult hands that selection to BEditCircleActivity.
     */
    private void showImagePickerDialog() {
        new AlertDialog.Builder(getContext())
                .setItems(new String[]{"拍摄", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            CircleFragment.this.launchCamera();
                        } else {
                            Album.start(CircleFragment.this, 100, 8,
                                    ContextCompat.getColor(CircleFragment.this.getContext(),
                                            R.color.colorPrimary),
                                    ContextCompat.getColor(CircleFragment.this.getContext(),
                                            R.color.colorPrimaryDark));

                        }
                    }
                })
                .show();
    }

    private void launchCamera() {

        // Builds a file in the public DCIM folder named after the current time down to the
        // millisecond (pattern yyyyMMdd_HHmmssSSS plus .jpg), so two shots in the same second
        // still get different names.
        String camPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        String fileName = DateFormatUtils.formatCurrentTime("yyyyMMdd_HHmmssSSS") + ".jpg";
        final File photo = new File(camPath, fileName);
        // Stored before the camera starts because the result for request 102 carries no path;
        // onActivityResult reads this field instead.
        photoPath = photo.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile((photo)));
        startActivityForResult(intent, 102);
    }


    /**
     * Dispatches on request code. 103 resyncs login after OK and may reopen the picker, 100 passes
     * the album selection to the editor, and 102 passes the single camera photo. 101 reloads the
     * list whatever the result code. Cancelled results for 100, 102 and 103 do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                updateLoginState();
                // A finish_action of 1 reopens the picker; a missing extra defaults to 2 and does
                // nothing.
                if (data.getIntExtra("finish_action", 2) == 1) {
                    showImagePickerDialog();
                }
            }
        } else if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                BEditCircleActivity.launch(CircleFragment.this, Album.parseResult(data));
            }
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> imagePath = new ArrayList<>();
                imagePath.add(photoPath);
                BEditCircleActivity.launch(CircleFragment.this, imagePath);
            }
        } else if (requestCode == 101) {
            // presenter stays null until onCreateView has run.
            if (presenter != null) {
                presenter.onRefresh(swipeLayout);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the floating button. The null check covers calls made before the view exists.
     */
    @Override
    public void refresh() {
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the button again, undoing refresh().
     */
    @Override
    public void onBack() {
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the UI thread of the activity this fragment is attached to; login uses this to
     * leave its worker thread.
     */
    @Override
    public void runOnUiThread(Runnable r) {
        getActivity().runOnUiThread(r);
    }

    /**
     * Fixed keys returned to CircleHost callers; they do not depend on CircleSettings.
     */
    @Override
    public String getCircleName() {
        return "recent_circle_list";
    }

    @Override
    public String getCircleId() {
        return "circle_list";
    }

    @Override
    public Activity getActivity2() {
        return super.getActivity();
    }

    /**
     * Sends a WeChat auth request for the snsapi_userinfo scope. The reply does not return here;
     * it arrives as the CODE_EVENT broadcast that codeReceiver handles.
     */
    private void loginWeChat() {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "__" + stateCounter.getAndIncrement();
        wxApi.sendReq(req);
    }

    /**
     * A null or empty session id counts as logged out. The menu items are null until
     * onCreateOptionsMenu runs, hence the checks, and that method calls this again once they
     * exist.
     */
    public void updateLoginState() {
        sessionId = SessionManager.getInstance().getSessionId();
        if (sessionId != null && sessionId.length() > 0) {
            loggedIn = true;
        } else {
            loggedIn = false;
        }
        if (loggedIn) {
            if (loginItem != null) {
                loginItem.setVisible(false);
            }
            if (logoutItem != null) {
                logoutItem.setVisible(true);
            }
        } else {
            if (loginItem != null) {
                loginItem.setVisible(true);
            }
            if (logoutItem != null) {
                logoutItem.setVisible(false);
            }
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_users, menu);
        loginItem = menu.findItem(R.id.action_login);
        logoutItem = menu.findItem(R.id.action_logout);
        updateLoginState();
    }

    /**
     * Restores photoPath saved by onSaveInstanceState and builds the adapter that serves both
     * gestures. It also sets up the button, the WeChat API and the code receiver for the lifetime
     * of this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
        }
        View rootView = inflater.inflate(R.layout.fragment_a_circle, container, false);
        updateLoginState();
        swipeLayout = (SwipeToLoadLayout) rootView.findViewById(R.id.swipeToLoad);
        // The adapter takes swipeLayout and this host, so it can only be built after the layout is
        // found.
        presenter = new CircleListAdapter(swipeLayout, this);
        swipeLayout.setOnLoadMoreListener(new RetryCallback() {
            @Override
            public void onRetry() {
                presenter.onLoadMore(swipeLayout);
            }});
        swipeLayout.setOnRefreshListener(new RefreshCallback() {
            @Override
            public void onRefresh() {
                presenter.onRefresh(swipeLayout);
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.swipe_target);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(presenter);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads loggedIn at click time, so a login that finished meanwhile takes effect on
                // the next tap.
                if (loggedIn) {
                    showImagePickerDialog();
                } else {
                    loginWeChat();
                }
            }});
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the editor with an empty image list.
                ArrayList<String> images = new ArrayList<>();
                BEditCircleActivity.launch(CircleFragment.this, images);
                return true;
            }
        });

        // Looks up the WeChat app id by the circle id in CircleSettings. The id is null when that
        // circle id is not a key in NetworkConfig.
        String appId = NetworkConfig.getAppId(CircleSettings.getInstance().getCircleId());
        wxApi = WXAPIFactory.createWXAPI(getContext(), appId, true);
        wxApi.registerApp(appId);
        IntentFilter codeFilter = new IntentFilter("CODE_EVENT");
        // On Android 8.0 and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().registerReceiver(codeReceiver, codeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(codeReceiver, codeFilter);
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each created view registers the receiver
        // once and its destruction removes it.
        getContext().unregisterReceiver(codeReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Returns true for the three handled items and false otherwise, so other handlers still see
     * unknown items. My topics needs a session and starts a WeChat login without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_login) {
            loginWeChat();
            return true;
        } else if (item.getItemId() == R.id.action_my_topic) {
            if (loggedIn) {
                MyTopicActivity.launch(this);
            } else {
                loginWeChat();
            }
            return true;
        } else if (item.getItemId() == R.id.action_logout) {
            // Logout is local only: the stored session values are reset and the menu switches
            // back.
            SessionManager.getInstance().clearSession();
            updateLoginState();
            Toast.makeText(getContext(), "注销成功", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so the camera's target path survives the fragment being recreated; onCreateView
        // reads it back.
        outState.putString("photoPath", photoPath);
    }

}
