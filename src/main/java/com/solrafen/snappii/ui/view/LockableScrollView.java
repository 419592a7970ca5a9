package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The scroll view of a form page. A child that handles its own drags (a drawing, a map) locks it.
 */
public class LockableScrollView extends ScrollView {

    private boolean scrollable = true;

    public LockableScrollView(Context context) {
        super(context);
        setFillViewport(true);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
