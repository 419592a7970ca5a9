/*
 * Holds the app's theme as read from the app definition. Colour fields are nullable Color objects;
 * each colour getter returns the stored ARGB int, or a fixed fallback through Color.valueOf when
 * the field is null. The button and navigation themes start as fresh instances rather than null.
 */
package com.solrafen.snappii.config.themes;

import com.solrafen.snappii.config.themes.common.Color;

import java.io.Serializable;

/**
 * The app's colours and fonts ("theme" of the app definition). Unset colours fall back to a
 * light theme.
 */
@SuppressWarnings("serial")
public class AppTheme implements Serializable {
    private Color foregroundColor;
    private Color navBarColor;
    private Color listBackgroundColor;
    private Color listAltBackgroundColor;
    private Color listHeaderColor;
    private Color listTextColor;
    /**
     * Returned as stored, with no fallback, so callers get null when no font is set.
     */
    private String globalFont;
    private ButtonTheme buttonTheme = new ButtonTheme();
    private NavigationTheme navigationTheme = new NavigationTheme();

    public int getForegroundColor() {
        // The fallback applies only when no foreground colour was set; a set colour is returned
        // unchanged.
        return Color.valueOf(foregroundColor, 0xFF000000);
    }

    public int getNavBarColor() {
        return Color.valueOf(navBarColor, 0xFF3F51B5);
    }

    public int getListBackgroundColor() {
        return Color.valueOf(listBackgroundColor, 0xFFFFFFFF);
    }

    public int getListAltBackgroundColor() {
        return Color.valueOf(listAltBackgroundColor, 0xFFF2F2F2);
    }

    public int getListHeaderColor() {
        return Color.valueOf(listHeaderColor, 0xFF000000);
    }

    public int getListTextColor() {
        return Color.valueOf(listTextColor, 0xFF333333);
    }

    public String getGlobalFont() {
        return globalFont;
    }

    public ButtonTheme getButtonTheme() {
        return buttonTheme;
    }

    public NavigationTheme getNavigationTheme() {
        return navigationTheme;
    }
}
