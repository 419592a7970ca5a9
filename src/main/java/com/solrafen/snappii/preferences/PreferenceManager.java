package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.SnappiiApplication;

/**
 * The app's named preference files.
 */
public class PreferenceManager {

    private PreferenceManager() {
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return SnappiiApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Preferences holding the cached config of one app and user. */
    public static SharedPreferences getConfigStoragePreferences(String key) {
        return getSharedPreferences("config_" + key);
    }

    public static AppPrefs getAppPrefs() {
        return new AppPrefs(getSharedPreferences("app_prefs"));
    }
}
