package org.norneto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.norneto.android.pisces.compass.MainActivity;
import org.norneto.android.pisces.compass.R;
import org.norneto.common.circle.json.SessionInfo;
import org.norneto.common.util.SessionManager;
import org.robolectric.Robolectric;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test helpers: waiting on the main looper, and calls to the service's stand-in made as another
 * client would make them.
 */
public final class Service {
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not met in time");
    }

    public interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action with the network down: the proxy setting points at a closed port.
     */
    public static void offline(Action action) throws Exception {
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "1");
        try {
            action.run();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    /**
     * Posts a multipart form to the service path; values alternate name and value, a byte[] value
     * going as a file part. Returns the JSON answer.
     */
    public static JsonObject call(String path, Object... fields) throws Exception {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof byte[]) {
                form.addFormDataPart((String) fields[i], "file", RequestBody.create(MediaType.parse("image/png"), (byte[]) fields[i + 1]));
            } else {
                form.addFormDataPart((String) fields[i], String.valueOf(fields[i + 1]));
            }
        }
        Request request = new Request.Builder().url("https://api.example/service/" + path).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), JsonObject.class);
        }
    }

    /**
     * Signs the user in and gives the session id.
     */
    public static String login(String user) throws Exception {
        return call("wechat_login", "app_name", "compass", "code", user).getAsJsonObject("result").get("sessionId").getAsString();
    }

    /**
     * The launcher swiped to the feed page.
     */
    public static MainActivity openFeed() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        return activity;
    }

    /**
     * Lays the view out at the given width and at most the given height.
     */
    public static <T extends View> T layout(T view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
        return view;
    }

    public static View row(RecyclerView list, int position) {
        return layout(list, 1080, 1920).getLayoutManager().findViewByPosition(position);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the item with the given title in the popup menu shown last.
     */
    public static void clickPopupItem(String title) throws Exception {
        List<View> roots = windows();
        View popup = roots.get(roots.size() - 1);
        ListView list = find(layout(popup, 1080, 1920), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) list.getItemAtPosition(i)).getTitle()))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        fail("no popup item " + title);
    }

    /**
     * The root views of the windows shown.
     */
    public static List<View> windows() throws Exception {
        Field views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
        views.setAccessible(true);
        return (List<View>) views.get(Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null));
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Signs the user in and stores the session in the app, as the login does.
     */
    public static String logInAs(String user) throws Exception {
        SessionInfo session = new SessionInfo();
        session.setSessionId(login(user));
        session.setBindUserId(user);
        session.setBindAppName("compass");
        session.setUserType(SessionInfo.USER_TYPE_WECHAT);
        SessionManager.getInstance().saveSession(session);
        return session.getSessionId();
    }

    /**
     * A picture whose left half has one colour and right half another.
     */
    public static byte[] png(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        new Canvas(bitmap).drawRect(20, 0, 40, 30, paint(right));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes a one-colour picture to the file, as a camera or an album would leave it.
     */
    public static File picture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(color, color));
        }
        return file;
    }

    /**
     * The activity's action bar menu, once the frame that builds it has run.
     */
    public static Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }
}
