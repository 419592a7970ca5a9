package com.solrafen.snappii.config;

import java.io.Serializable;

/**
 * How the app's tabs are navigated: 0 is a bottom tab bar; maxTabs is how many tabs the bar shows
 * before the rest go under More.
 */
@SuppressWarnings("serial")
public class NavigationSettings implements Serializable {
    public static final int NAVIGATION_BOTTOM_TABS = 0;

    private int navigationType = NAVIGATION_BOTTOM_TABS;
    private int maxTabs = 5;

    public int getNavigationType() {
        return navigationType;
    }

    public void setNavigationType(int navigationType) {
        this.navigationType = navigationType;
    }

    public int getMaxTabs() {
        return maxTabs;
    }

    public void setMaxTabs(int maxTabs) {
        this.maxTabs = maxTabs;
    }
}
