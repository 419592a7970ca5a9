/*
 * Tints whichever drawable the state list currently shows. On each state change it picks the press
 * colour if the state set contains pressed, else the normal colour, and applies it with the mode
 * given at construction.
 */
package com.solrafen.snappii.ui.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;

/**
 * A state list whose current drawable is tinted with the press colour while pressed and with the
 * normal colour otherwise.
 */
public class CustomStateListDrawable extends StateListDrawable {
    private final PorterDuff.Mode mode;
    private int pressColor;
    private int normalColor;

    public CustomStateListDrawable(PorterDuff.Mode mode) {
        this.mode = mode;
    }

    public void setPressColor(int pressColor) {
        this.pressColor = pressColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean pressed = false;
        for (int state : stateSet) {
            // The whole state set is scanned; one pressed entry is enough.
            pressed |= state == android.R.attr.state_pressed;
        }
        setColorFilter(pressed ? pressColor : normalColor, mode);
        super.onStateChange(stateSet);
        // Returning true tells the framework to redraw, since the colour filter may have changed
        // even when the chosen drawable did not.
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
