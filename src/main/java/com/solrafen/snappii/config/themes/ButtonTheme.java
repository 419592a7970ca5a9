/*
 * Colours of system buttons: each getter returns the configured ARGB int, or a fixed fallback
 * through Color.valueOf when that colour is unset.
 */
package com.solrafen.snappii.config.themes;

import com.solrafen.snappii.config.themes.common.Color;

import java.io.Serializable;

/**
 * Colours of the app's system buttons.
 */
@SuppressWarnings("serial")
public class ButtonTheme implements Serializable {
    private Color backgroundColor;
    private Color pressColor;
    private Color textColor;

    public int getBackgroundColor() {
        return Color.valueOf(backgroundColor, 0xFF3F51B5);
    }

    public int getPressColor() {
        return Color.valueOf(pressColor, 0xFF303F9F);
    }

    public int getTextColor() {
        return Color.valueOf(textColor, 0xFFFFFFFF);
    }
}
