package com.solrafen.snappii.ui.applayouts;

import android.content.res.ColorStateList;

/**
 * Colours of the bottom tab bar, shared by the bar and its "More" list: item text, bar
 * background, and icon tint (the selected colour for a checked or pressed item).
 */
public class BottomDecorationLayoutProvider {
    private final int itemTextColor;
    private final int selectedItemColor;
    private final int navigationBackgroundColor;

    public BottomDecorationLayoutProvider(int itemTextColor, int selectedItemColor, int navigationBackgroundColor) {
        this.itemTextColor = itemTextColor;
        this.selectedItemColor = selectedItemColor;
        this.navigationBackgroundColor = navigationBackgroundColor;
    }

    public int getItemTextColor() {
        return itemTextColor;
    }

    public int getNavigationBackgroundColor() {
        return navigationBackgroundColor;
    }

    public ColorStateList getItemIconTintList() {
        return new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {android.R.attr.state_pressed}, {}},
                new int[]{selectedItemColor, selectedItemColor, itemTextColor});
    }
}
