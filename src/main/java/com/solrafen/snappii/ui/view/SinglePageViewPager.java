/*
 * An IViewPager for a form with a single page. It instantiates the adapter's page 0 straight into
 * the given container instead of paging. The current page is always 0 and setCurrentPage does
 * nothing.
 */
package com.solrafen.snappii.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.solrafen.snappii.ui.view.form.FormLayout;

/** Shows the only page of a form straight in the form's own view group. */
public class SinglePageViewPager implements IViewPager {

    private final ViewGroup container;
    private ViewPager.OnPageChangeListener listener;
    private FormLayout pageView;

    public SinglePageViewPager(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The old page is removed before a new adapter is applied, so the container never holds
        // two pages.
        if (pageView != null) {
            container.removeView(pageView);
            pageView = null;
        }
        if (adapter != null && adapter.getCount() > 0) {
            // Follows the PagerAdapter order of startUpdate, instantiateItem, setPrimaryItem and
            // finishUpdate. Under that contract, instantiateItem adds the page to the container.
            adapter.startUpdate(container);
            Object page = adapter.instantiateItem(container, 0);
            adapter.setPrimaryItem(container, 0, page);
            adapter.finishUpdate(container);
            // A page that is not a FormLayout leaves pageView null, so getPageView(0) then returns
            // null.
            pageView = page instanceof FormLayout ? (FormLayout) page : null;
            if (listener != null) {
                // The listener hears page 0 selected each time an adapter with pages is set.
                listener.onPageSelected(0);
            }
        }
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int page) {
    }

    @Override
    public FormLayout getPageView(int position) {
        return position == 0 ? pageView : null;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }
}
