package com.b.a.a;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Stand-in for the helper library's app helpers (com.b.a.a.a_2): this app's package, label, icon
 * and version, whether a package is installed, and installing an APK through a FileProvider.
 */
public class a_2 {
    public static String a() {
        return j.context.getPackageName();
    }

    public static String b() {
        return j.context.getApplicationInfo().loadLabel(j.context.getPackageManager()).toString();
    }

    public static Drawable c() {
        return j.context.getApplicationInfo().loadIcon(j.context.getPackageManager());
    }

    public static String d() {
        return info().versionName;
    }

    public static int e() {
        return info().versionCode;
    }

    public static boolean a(String packageName) {
        if (i.a(packageName)) {
            return false;
        }
        try {
            j.context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void a(File apkFile, String authority) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(j.context, authority, apkFile),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        j.context.startActivity(intent);
    }

    private static PackageInfo info() {
        try {
            return j.context.getPackageManager().getPackageInfo(a(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
