/*
 * Keeps one config in SharedPreferences, stored as a text under one key with the version under
 * another. A later put replaces the earlier one, so at most one config is kept.
 */
package com.solrafen.snappii.application.configloader;

import android.content.SharedPreferences;

/**
 * A config cache in the app's preferences: one config text with the version it belongs to.
 */
public class SettingsConfigCache implements ConfigCache {

    private static final String KEY_VERSION = "configVersion";
    private static final String KEY_CONFIG = "config";

    private final SharedPreferences preferences;

    public SettingsConfigCache(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public String getConfig(ConfigVersion version) {
        // -1 stands for a version that was never stored. For example, with 7 stored, a request for
        // version 8 returns null, so the loader fetches the config again.
        if (preferences.getLong(KEY_VERSION, -1) != version.getVersion()) {
            return null;
        }
        return preferences.getString(KEY_CONFIG, null);
    }

    @Override
    public void putConfig(ConfigVersion version, String config) {
        // Both keys are written in one edit, so the text and its version change together; apply
        // writes to disk in the background.
        preferences.edit().putLong(KEY_VERSION, version.getVersion()).putString(KEY_CONFIG, config).apply();
    }
}
