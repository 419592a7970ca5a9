/*
 * Draws a row of tab headers for a ViewPager and keeps it in step with the pager. setViewPager
 * registers a page listener and calls update, which builds one tab per adapter page (from the
 * TabProvider if one is set, else a centred title) and selects the pager's current page. While the
 * pager is dragged the listener moves only the indicator; when a page settles, select marks the
 * tab selected and scrolls it to the middle. TabStrip draws the indicator under its children and
 * the dividers over them, using colours from the TabColorizer; with no colorizer neither is drawn.
 */
package com.solrafen.snappii.ui.view.MultiTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab headers for a ViewPager: a tap selects the page, and an indicator under the
 * selected tab follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabProvider {
        View createTabView(ViewGroup container, int position, PagerAdapter adapter);
    }

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * The only child of this scroll view; every tab header is added to it, and it holds the
     * selection state read when drawing.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private TabProvider tabProvider;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the full width, so when the tabs fit, their equal
        // weights share the whole row.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setSelectedIndicatorThickness(int thickness) {
        tabStrip.indicatorThickness = thickness;
        tabStrip.invalidate();
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    /**
     * Read only in update, so a provider set after setViewPager takes effect at the next update
     * call.
     */
    public void setCustomTabView(TabProvider provider) {
        this.tabProvider = provider;
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(new PageListener());
        }
        update();
    }

    /**
     * Rebuilds the tabs from the pager's adapter, e.g. after a tab was hidden or shown.
     */
    public void update() {
        // Tabs are removed first, so with no pager or no adapter the row ends up empty.
        tabStrip.removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = tabProvider != null ? tabProvider.createTabView(tabStrip, i, adapter) : defaultTab(adapter, i);
            // Final copy of the index for the click listener, which runs after the loop has moved
            // on.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab the same share of the strip width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Offset 0 places the indicator fully under the pager's current tab.
        select(viewPager.getCurrentItem(), 0f);
    }

    private View defaultTab(PagerAdapter adapter, int position) {
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(adapter.getPageTitle(position));
        return text;
    }

    /**
     * Marks the tab at position as selected, stores the position and offset for drawing, and
     * scrolls the row to centre that tab; a position with no tab only updates the indicator state.
     */
    private void select(int position, float offset) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        tabStrip.selectedPosition = position;
        tabStrip.selectionOffset = offset;
        tabStrip.invalidate();
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Centres the tab: with a tab at left 300, width 100, and a row 400 wide, the scroll
            // goes to 300 - 150 = 150, so the tab's middle at 350 sits at 200, the row's middle.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    /**
     * Dragging moves the indicator only; tab selection and centring wait for onPageSelected.
     */
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left of the drag and positionOffset the fraction moved
            // toward the next one.
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = positionOffset;
            tabStrip.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            select(position, 0f);
        }
    }

    /**
     * The tabs, with the indicator drawn at the bottom (a thickness of the full height fills the
     * tab) and dividers between tabs.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private TabColorizer colorizer;
        private int indicatorThickness;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // Default thickness of 3 density-independent pixels.
            indicatorThickness = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int height = getHeight();
            // getChildAt returns null when the position has no tab, for example when the strip is
            // empty, so no indicator is drawn then.
            View selected = getChildAt(selectedPosition);
            if (selected != null && colorizer != null) {
                int left = selected.getLeft();
                int right = selected.getRight();
                View next = getChildAt(selectedPosition + 1);
                if (selectionOffset > 0f && next != null) {
                    // Slides the indicator toward the next tab: with offset 0.25, a left of 0 and
                    // the next tab's left at 200, the indicator starts at 0.25 * 200 + 0.75 * 0 =
                    // 50.
                    left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                    right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                }
                paint.setColor(colorizer.getIndicatorColor(selectedPosition));
                // Math.min keeps the rectangle inside the strip, so a thickness at or above the
                // height fills the whole tab.
                canvas.drawRect(left, height - Math.min(indicatorThickness, height), right, height, paint);
            }
            // Children are drawn after the indicator, so the tabs appear over it, and the dividers
            // drawn next appear over the tabs.
            super.dispatchDraw(canvas);
            if (colorizer != null) {
                for (int i = 0; i < getChildCount() - 1; i++) {
                    int color = colorizer.getDividerColor(i);
                    // A colour of 0 is fully transparent, so that divider is skipped.
                    if (color != 0) {
                        paint.setColor(color);
                        View child = getChildAt(i);
                        // A divider one pixel wide on the tab's right edge, spanning the middle
                        // half of the height.
                        canvas.drawRect(child.getRight() - 1, height / 4f, child.getRight(), height * 3 / 4f, paint);
                    }
                }
            }
        }
    }
}
