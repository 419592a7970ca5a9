/*
 * Gives a ViewPager the page-based interface the form code uses: current page maps straight to the
 * pager's current item. getPageView finds the FormLayout shown for a position among the pager's
 * children by matching each child's tag against the adapter's page object for that position.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.solrafen.snappii.ui.adapters.BaseFormPageAdapter;
import com.solrafen.snappii.ui.view.form.FormLayout;

/** The pager of a form with several pages (inflated from the form_view layout). */
public class MultiplePageViewPager extends ViewPager implements IViewPager {

    public MultiplePageViewPager(Context context) {
        super(context);
    }

    public MultiplePageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getCurrentPage() {
        return getCurrentItem();
    }

    @Override
    public void setCurrentPage(int page) {
        setCurrentItem(page);
    }

    @Override
    public FormLayout getPageView(int position) {
        PagerAdapter adapter = getAdapter();
        // Only a BaseFormPageAdapter can map a position to a page; other adapters and out-of-range
        // positions give null.
        if (!(adapter instanceof BaseFormPageAdapter) || position < 0 || position >= adapter.getCount()) {
            return null;
        }
        Object page = ((BaseFormPageAdapter) adapter).getPage(position);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Compares by identity, so a child matches only if its tag is the very object the
            // adapter returns for that page; a page with no child currently built gives null.
            if (child instanceof FormLayout && child.getTag() == page) {
                return (FormLayout) child;
            }
        }
        return null;
    }
}
