package com.solrafen.snappii.ui.drawable;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

/**
 * A gradient drawable that can round its short sides fully (a pill shape).
 */
public class SGradientDrawable extends GradientDrawable {
    private boolean roundSides;

    public void setRoundSides(boolean roundSides) {
        this.roundSides = roundSides;
        onBoundsChange(getBounds());
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (roundSides) {
            setCornerRadius(Math.min(bounds.width(), bounds.height()) / 2f);
        }
    }
}
