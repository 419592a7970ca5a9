package com.solrafen.snappii.ui;

import android.graphics.drawable.Drawable;

/**
 * An action-bar item a form page adds for itself: a title, an optional icon and what a tap runs.
 */
public class CustomMenuItem {
    public final String title;
    public final Runnable action;
    public Drawable icon;

    public CustomMenuItem(String title, Runnable action) {
        this.title = title;
        this.action = action;
    }
}
