package com.solrafen.snappii.application;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Localized texts by key: the app's string resource of the same name, in the device language.
 */
public class LocalizationProvider {

    private final Context context;
    private final Map<String, String> strings = new HashMap<>();
    private Locale locale;

    public LocalizationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Drops the texts read before, so that the current device language is used from now on.
     */
    public synchronized void load() {
        strings.clear();
        locale = Locale.getDefault();
    }

    /**
     * The text for the key, or null when the app has none.
     */
    public synchronized String getString(String key) {
        if (key == null) {
            return null;
        }
        if (!Locale.getDefault().equals(locale)) {
            load();
        }
        if (!strings.containsKey(key)) {
            Resources res = context.getResources();
            int id = res.getIdentifier(key, "string", context.getPackageName());
            strings.put(key, id == 0 ? null : res.getString(id));
        }
        return strings.get(key);
    }
}
