/*
 * Small view helpers for visibility and background; hiding uses GONE, so a hidden view also gives
 * up its layout space.
 */
package com.solrafen.snappii.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewUtils {

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
