/*
 * A thin view of an action bar: background, title, typeface, up button and showing it.
 */
package com.solrafen.snappii.application;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ActionBarWrapper {

    void setBackground(Drawable drawable);

    void setTitle(String title);

    void setTypeface(Typeface typeface);

    void setDisplayHomeAsUpEnabled(boolean displayHomeAsUpEnabled);

    void show();
}
