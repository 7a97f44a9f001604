/*
 * Starts another installed app from its package name through the package manager's launch intent.
 */
package org.norneto.common.util;

import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.StringUtils;

/**
 * Launch APP by packageName
 *
 */
public class AppLauncher {
    private static final String TAG = AppLauncher.class.getSimpleName();

    /**
     * Does nothing for a null or empty name, or when no launch intent is found. A lookup exception
     * is logged and treated as not found.
     */
    public static void launchApp(Context context, String packageName) {

        if (!StringUtils.isEmpty(packageName)) {

            Intent launchIntent = null;
            try {
                launchIntent = context.getPackageManager().
                        getLaunchIntentForPackage(packageName);
            } catch (Exception e) {
                Logger.info(TAG, "", e);
            }
            if (launchIntent != null) {
                context.startActivity(launchIntent);
            }
        }
    }

}
