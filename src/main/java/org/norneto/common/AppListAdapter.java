/*
 * Binds AppInfo entries to list rows showing an icon, a name and a usage text, with one button per
 * row. If the package is installed, the button launches it. Otherwise a click disables the button
 * and starts a background thread that saves the APK under the external downloads folder, trying
 * the first URL and then the second. Back on the UI thread, the thread re-enables the button and
 * either starts installation through a file-provider authority or shows a failure toast. The
 * activity serves as the context for Picasso, launching, toasts and runOnUiThread.
 */
package org.norneto.common;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.CloseUtils;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.norneto.common.util.AppLauncher;

/**
 * app list adapter
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {
    private static final String TAG = AppListAdapter.class.getSimpleName();
    private CommAboutActivity activity;
    private List<AppInfo> apps;

    public AppListAdapter(CommAboutActivity activity, List<AppInfo> apps) {
        this.activity = activity;
        this.apps = apps;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        AppInfo appInfo = apps.get(position);
        // These defaults keep the values defined when the try block fails early; downloadURL2 gets
        // its value in the catch block instead.
        String packageName = "";
        String downloadURL1 = "";
        String downloadURL2;

        // Any exception while binding is only logged, so later fields keep their "" defaults and
        // the row still gets a button.
        try {
            String appIconURL = appInfo.getAppIconURL();
            Picasso.with(activity)
                    .load(appIconURL)
                    .resize(150, 150)
                    .centerCrop()
                    .into(viewHolder.icon);

            packageName = appInfo.getPackageName();

            viewHolder.appName.setText(appInfo.getChineseName());
            viewHolder.usage.setText(appInfo.getUseages());

            downloadURL1 = appInfo.getDownloadURL1();
            downloadURL2 = appInfo.getDownloadURL2();
        } catch (Exception e) {
            Log.i(TAG, "", e);
            downloadURL2 = "";
        }

        // Final copies are needed so the anonymous click listeners can capture the values.
        final String appPackageName = packageName;
        final String firstURL = downloadURL1;
        final String secondURL = downloadURL2;
        if (AppUtils.isAppInstalled(packageName)) {
            viewHolder.downloadButton.setText("打开");
            viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLauncher.launchApp(activity, appPackageName);
                }
            });
        } else {
            viewHolder.downloadButton.setText("下载");
            viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // One download at a time: the button is enabled again once it ends.
                    v.setEnabled(false);
                    // Each click creates its own thread; there is no pool or queue.
                    Thread savepkg = new Thread() {
                        // Returns true only when the HTTP status is successful, the whole body is
                        // copied without an exception and the file is non-empty. FileOutputStream
                        // truncates apkfile, so a second attempt overwrites what a failed first
                        // one left.
                        private boolean download(String downloadURL, File apkfile) {
                            boolean isSuccess = true;
                            InputStream is = null;
                            FileOutputStream fos = null;
                            //Get请求
                            OkHttpClient httpClient;
                            Request request;

                            httpClient = new OkHttpClient();
                            int len = 0;
                            byte[] buffer = new byte[2048];
                            try {
                                request = new Request.Builder()
                                        .url(downloadURL)
                                        .build();
                                //获取返回数据
                                Response response = httpClient.newCall(request).execute();
                                // A non-success status closes the response and throws, and the
                                // catch below turns that into a false result.
                                if (!response.isSuccessful()) {
                                    response.close();
                                    throw new IOException("server response http code:" + response.code());
                                }
                                is = response.body().byteStream();
                                fos = new FileOutputStream(apkfile);
                                while ((len = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                }
                            } catch (Exception e) {
                                // A missing or malformed link fails like a dead one.
                                isSuccess = false;
                                Log.e(TAG, e.getMessage(), e);
                            } finally {
                                CloseUtils.closeIOQuietly(is);
                                CloseUtils.closeIOQuietly(fos);
                            }

                            if (isSuccess) {
                                //判断文件是否下载完成
                                if (apkfile.length() == 0) {
                                    isSuccess = false;
                                }
                            }
                            return isSuccess;
                        }

                        @Override
                        public void run() {
                            File file = new File(Environment.getExternalStorageDirectory() + "/downloads/");
                            if (!file.exists()) file.mkdirs();
                            // The file name comes from the package name, so an entry with package
                            // "" is saved as ".apk".
                            File apkfile = new File(file, appPackageName + ".apk");

                            boolean result = false;
                            // A package name containing ".." or separators can resolve outside the
                            // folder. In that case, for example with "../x", neither URL is tried,
                            // the result stays false and the failure toast appears.
                            if (isInsideFolder(file, apkfile)) {
                                result = download(firstURL, apkfile);
                                if (!result) {
                                    // The second URL is tried only after the first fails, and it
                                    // writes to the same file.
                                    result = download(secondURL, apkfile);
                                }
                            }

                            final boolean success = result;
                            // The button and the toast must be touched on the main thread, so the
                            // outcome is posted there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    v.setEnabled(true);
                                    if (success) {
                                        // The authority is this app's package name followed by
                                        // ".sdcard.provider".
                                        String authority = AppUtils.getAppPackageName() + ".sdcard.provider";
                                        AppUtils.installApp(apkfile, authority);
                                    } else {
                                        Toast.makeText(activity, "下载失败，请直接从应用市场安装", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    };

                    savepkg.start();

                }
            });

        }

    }

    /**
     * The separator is appended so that a sibling such as ".../downloads2/a.apk" does not match
     * the prefix ".../downloads". Canonicalization errors return false.
     */
    private static boolean isInsideFolder(File folder, File target) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    /**
     * Looks up the four child views once per inflated row, so rebinding reuses them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView appName;
        TextView usage;
        Button downloadButton;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.imageView_icon);
            appName = (TextView) itemView.findViewById(R.id.appname_textView);
            usage = (TextView) itemView.findViewById(R.id.useage_textView);
            downloadButton = (Button) itemView.findViewById(R.id.button);
        }
    }
}
