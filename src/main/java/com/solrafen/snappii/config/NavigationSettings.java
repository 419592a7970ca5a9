package com.solrafen.snappii.config;

import java.io.Serializable;

/**
 * How the app's tabs are navigated: 0 is a bottom tab bar.
 */
@SuppressWarnings("serial")
public class NavigationSettings implements Serializable {
    private int navigationType;

    public int getNavigationType() {
        return navigationType;
    }

    public void setNavigationType(int navigationType) {
        this.navigationType = navigationType;
    }
}
