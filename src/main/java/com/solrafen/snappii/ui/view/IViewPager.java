package com.solrafen.snappii.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.solrafen.snappii.ui.view.form.FormLayout;

/**
 * The pager a form shows its pages in: a real ViewPager for several pages, or a plain holder for
 * a single page.
 */
public interface IViewPager {
    void setAdapter(PagerAdapter adapter);

    int getCurrentPage();

    void setCurrentPage(int page);

    /** The page view at the position, or null while it is not instantiated. */
    FormLayout getPageView(int position);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
