/*
 * Builds each form page's view inside a FormLayout, wrapping the base adapter's page layout in a
 * scrollable container. When a PageColorizer has been set, it also paints that container's
 * background with the color returned for the page and its position.
 */
package com.solrafen.snappii.ui.view.MultiTab;

import android.content.Context;
import android.view.ViewGroup;

import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.adapters.BaseFormPageAdapter;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.form.FormLayout;

public class ColoredFormPageAdapter extends BaseFormPageAdapter {
    /**
     * Optional; while null, pages keep their own background. It must be set before a page's view
     * is created to affect that page, because the color is applied only at creation.
     */
    private PageColorizer pageColorizer;

    public ColoredFormPageAdapter(SViewFactory sViewFactory, SButtonListener sButtonListener) {
        super(sViewFactory, sButtonListener);
    }

    public void setPageColorizer(PageColorizer pageColorizer) {
        this.pageColorizer = pageColorizer;
    }

    @Override
    protected FormLayout createFormLayout(SnappiiPage page, Context context, ViewGroup container, int position) {
        FormLayout view = new FormLayout(context);
        // A null page yields an empty FormLayout with no form view set.
        if (page != null) {
            ViewGroup formView = createPageLayout(context, page, position);
            if (pageColorizer != null) {
                int color = pageColorizer.getPageColor(page, position);
                formView.setBackgroundColor(color);
            }
            view.setFormView(formView);
        }
        return view;
    }

    @Override
    protected ViewGroup createPageLayout(Context context, SnappiiPage page, int position) {
        ViewGroup pageLayout = super.createPageLayout(context, page, position);
        return createScrollableContainer(pageLayout, context);
    }

    public interface PageColorizer {
        int getPageColor(SnappiiPage page, int position);
    }
}
