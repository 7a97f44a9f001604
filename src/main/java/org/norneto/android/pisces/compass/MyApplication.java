/*
 * Sets up process-wide state once at startup, before any screen runs. It keeps the application
 * context in a static field for code that has no context of its own, and initialises the utility
 * library, the private "compass" preferences and the circle id.
 */
package org.norneto.android.pisces.compass;

import android.app.Application;
import android.content.Context;

import com.blankj.utilcode.util.Utils;

import org.norneto.common.circle.CircleSettings;
import org.norneto.common.util.PrefsHelper;

public class MyApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Utils.init(this);
        PrefsHelper.init(this, "compass", MODE_PRIVATE);
        CircleSettings.getInstance().setCircleId("compass");
    }
}
