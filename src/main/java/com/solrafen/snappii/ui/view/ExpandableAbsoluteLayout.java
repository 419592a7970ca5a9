/*
 * Lays out children at fixed pixel positions taken from its own LayoutParams. onMeasure measures
 * each visible child against the room to the right of and below its top-left corner, and tracks
 * the furthest right and bottom edges. onLayout then places each child at that corner with its
 * measured size. getSViews picks out the children that are control views.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Places each child at its own pixel frame. The layout is as high as its lowest child (at least
 * the height it is given), so a page can scroll.
 */
public class ExpandableAbsoluteLayout extends ViewGroup {

    public ExpandableAbsoluteLayout(Context context) {
        super(context);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Pixel offsets of the child's top-left corner inside this layout.
         */
        public final int left;
        public final int top;

        public LayoutParams(int left, int top, int width, int height) {
            super(width, height);
            this.left = left;
            this.top = top;
        }
    }

    /** The control views on this layout, in the order they were added. */
    public List<SView> getSViews() {
        List<SView> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SView) {
                views.add((SView) child);
            }
        }
        return views;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxRight = 0;
        int maxBottom = 0;
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // -1 marks an unbounded height, which spec turns into an unspecified measure for
        // MATCH_PARENT.
        int availableHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? -1 : MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children are not measured and do not count toward the size.
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = params(child);
            // Example: a MATCH_PARENT child at left 40 in a layout 400 wide gets exactly 360.
            child.measure(spec(lp.width, availableWidth - lp.left), spec(lp.height, availableHeight < 0 ? -1 : availableHeight - lp.top));
            maxRight = Math.max(maxRight, lp.left + child.getMeasuredWidth());
            maxBottom = Math.max(maxBottom, lp.top + child.getMeasuredHeight());
        }
        // The width follows the parent unless it is unbounded, so it does not grow to fit children
        // within a bounded width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxRight : MeasureSpec.getSize(widthMeasureSpec);
        int height = maxBottom;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            // AT_MOST is treated as a minimum: with 600 offered and children reaching 900, the
            // layout reports 900, which lets a scroll view scroll.
            height = Math.max(maxBottom, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    /** An exact size, or for MATCH_PARENT the room left (unbounded when there is no limit). */
    private static int spec(int size, int room) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        // WRAP_CONTENT, and MATCH_PARENT with no room left, let the child pick its own size.
        if (size == LayoutParams.MATCH_PARENT && room > 0) {
            return MeasureSpec.makeMeasureSpec(room, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = params(child);
                child.layout(lp.left, lp.top, lp.left + child.getMeasuredWidth(), lp.top + child.getMeasuredHeight());
            }
        }
    }

    private static LayoutParams params(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Children added with plain params are placed at 0,0 with their width and height.
        return lp instanceof LayoutParams ? (LayoutParams) lp : new LayoutParams(0, 0, lp.width, lp.height);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // When this check fails, ViewGroup converts the params through generateLayoutParams, which
        // keeps the width and height at 0,0.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(0, 0, p.width, p.height);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
