/*
 * Resolves typefaces by font name. getAppTypeFace takes the theme's global font, and
 * getTypeFaceOneOf picks the first non-blank of several names. A synchronized lookup then serves
 * each name from a cache, loading a font file from assets/fonts first and falling back to the
 * system family of that name.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.AppTheme;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Typefaces by font name: a font file in assets/fonts (.ttf or .otf), else the system family.
 */
public class StylingUtils {
    private static final String TAG = StylingUtils.class.getSimpleName();
    /**
     * Keyed by the trimmed name; fallbacks are cached too, so the assets are listed at most once
     * per name.
     */
    private static final Map<String, Typeface> CACHE = new HashMap<>();

    public static Typeface getAppTypeFace() {
        AppTheme theme = SnappiiApplication.getAppTheme();
        return getTypeFaceOneOf(theme != null ? theme.getGlobalFont() : null);
    }

    /**
     * The typeface of the first non-blank name, or the default typeface.
     */
    public static Typeface getTypeFaceOneOf(String... names) {
        for (String name : names) {
            if (StringUtils.isNotBlank(name)) {
                // Later names are used only when earlier ones are blank: (null, "  ", " Lato ")
                // loads "Lato".
                return getTypeFace(name.trim());
            }
        }
        return Typeface.DEFAULT;
    }

    private static synchronized Typeface getTypeFace(String name) {
        Typeface typeface = CACHE.get(name);
        if (typeface == null) {
            typeface = fromAssets(name);
            if (typeface == null) {
                typeface = Typeface.create(name, Typeface.NORMAL);
            }
            CACHE.put(name, typeface);
        }
        return typeface;
    }

    private static Typeface fromAssets(String name) {
        Context context = SnappiiApplication.getContext();
        if (context == null) {
            // Without a context, the caller falls back to the system family, and that result is
            // cached for the name.
            return null;
        }
        try {
            String[] files = context.getAssets().list("fonts");
            List<String> list = files == null ? null : Arrays.asList(files);
            // A .ttf file wins over an .otf file of the same name.
            for (String ext : new String[]{".ttf", ".otf"}) {
                if (list != null && list.contains(name + ext)) {
                    return Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ext);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Font assets can't be read", e);
        }
        return null;
    }
}
