/*
 * Holds tab-bar colours and font; Lombok generates the accessors, which return the fields as
 * stored, null when unset, with no fallback.
 */
package com.solrafen.snappii.config.themes;

import com.solrafen.snappii.config.themes.common.Color;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Colours and font of the tab bar.
 */
@SuppressWarnings("serial")
@Getter
@Setter
public class NavigationTheme implements Serializable {
    private Color backgroundColor;
    private Color selectedColor;
    private Color defaultColor;
    private String font;
}
