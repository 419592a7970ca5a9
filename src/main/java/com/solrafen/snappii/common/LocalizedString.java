package com.solrafen.snappii.common;

import com.solrafen.snappii.utils.Utils;

/**
 * A localization key with the text shown when the app has no translation for it.
 */
public class LocalizedString {
    private final String key;
    private final String fallback;

    private LocalizedString(String key, String fallback) {
        this.key = key;
        this.fallback = fallback;
    }

    public static LocalizedString from(String key, String fallback) {
        return new LocalizedString(key, fallback);
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    @Override
    public String toString() {
        return Utils.getLocalString(key, fallback);
    }
}
