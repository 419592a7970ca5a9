package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.themes.common.Color;

import lombok.Getter;
import lombok.Setter;

/**
 * A container whose pages are tabs. Read by MultiTabTypeAdapter. Header colours the definition
 * leaves out: black text for the selected tab, grey for the others, on a transparent strip.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class MultiTabControl extends ContainerControl {
    private TabMode tabMode = TabMode.TEXT;
    private int tabHeight;
    private String tabFontName;
    private int tabFontSize;
    private Color tabContentSelectedColor = new Color(android.graphics.Color.BLACK);
    private Color tabContentDefaultColor = new Color(android.graphics.Color.GRAY);
    private Color tabBackgroundSelectedColor = new Color(android.graphics.Color.TRANSPARENT);
    private Color tabBackgroundDefaultColor = new Color(android.graphics.Color.TRANSPARENT);
    private int contentHeight;
    private boolean tabsVisible = true;
    private boolean tintedIcon;
    private boolean textBold;

    public MultiTabControl() {
    }

    /**
     * What a tab header shows; the app definition names it in lower case ("icon_text").
     */
    public enum TabMode {
        @com.google.gson.annotations.SerializedName(value = "text", alternate = {"TEXT"})
        TEXT,
        @com.google.gson.annotations.SerializedName(value = "icon", alternate = {"ICON"})
        ICON,
        @com.google.gson.annotations.SerializedName(value = "icon_text", alternate = {"ICON_TEXT"})
        ICON_TEXT
    }
}
