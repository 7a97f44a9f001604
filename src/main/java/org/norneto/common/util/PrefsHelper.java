/*
 * Wraps one SharedPreferences file and its editor in a singleton that init must create;
 * getInstance returns null before that.
 */
package org.norneto.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public Context context;
    private static PrefsHelper instance;

    private PrefsHelper() {
        super();
    }
    public static synchronized PrefsHelper getInstance() {
        return instance;
    }

    /**
     * Each call replaces the instance, so the latest namespace wins.
     */
    public static void init(Context context, String namespace, int mode) {
        instance = new PrefsHelper();
        instance.context = context;
        instance.prefs = instance.context.getSharedPreferences(namespace, mode);
        instance.editor = instance.prefs.edit();
    }
    /**
     * A missing int key reads as 0.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }
    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }
    /**
     * Every put commits at once, writing synchronously, and returns this for chaining.
     */
    public PrefsHelper putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
        return this;
    }
    public PrefsHelper putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
        return this;
    }
}
