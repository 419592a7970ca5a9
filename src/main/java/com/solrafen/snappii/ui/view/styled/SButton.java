package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.solrafen.snappii.utils.StylingUtils;

/**
 * A button that styles itself from the app theme when it is made (see setTheme).
 */
public class SButton extends AppCompatButton {

    public SButton(Context context) {
        super(context);
        setTheme();
    }

    public SButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTheme();
    }

    public SButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTheme();
    }

    /**
     * Applies the app's font; subclasses add their own look.
     */
    public void setTheme() {
        if (!isInEditMode()) {
            setTypeface(StylingUtils.getAppTypeFace());
        }
    }
}
