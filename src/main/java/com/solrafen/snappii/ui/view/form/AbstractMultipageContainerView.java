/*
 * Shows a container control's pages in a ViewPager backed by a ColoredFormPageAdapter. setValue
 * triggers buildLayout, which creates a view factory and an adapter fed with the parent of the
 * form value, and the subclass then supplies the ViewPager. Views attached by the adapter count as
 * the visible views. The adapter's page-created callback feeds the base class's onPageCreated, so
 * listeners reach each new page. The current page index is saved and restored under the control
 * id.
 */
package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.BaseFormPageAdapter;
import com.solrafen.snappii.ui.view.MultiTab.ColoredFormPageAdapter;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.StateBundle;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMultipageContainerView<CONTROL extends ContainerControl> extends AbstractContainerView<CONTROL>
        implements ViewPager.OnPageChangeListener, BaseFormPageAdapter.Listener {

    private ViewPager viewPager;

    private ColoredFormPageAdapter pagerAdapter;
    private SViewFactory sViewFactory;

    public AbstractMultipageContainerView(Context context) {
        super(context);
    }

    /**
     * Works only after setValue has built the adapter; before that pagerAdapter is null.
     */
    @Override
    List<SView> getVisibleViews() {
        return pagerAdapter.getAttachedViews();
    }

    @Override
    SView getVisibleViewById(final String id) {
        final List<SView> views = getVisibleViews();
        // Returns the first attached view whose id matches, or null when none matches.
        return views.isEmpty() ? null :
                Iterables.tryFind(views, new Predicate<SView>() {
                    @Override
                    public boolean apply(SView view) {
                        return id.equals(view.getControlId());
                    }
                }).orNull();
    }

    @Override
    List<Control> getAllVisibleControls() {
        // Gathers every page's controls in page order, whether or not the page is currently
        // attached.
        List<Control> allControls = new ArrayList<>();
        final List<SnappiiPage> pages = pagerAdapter.getAllPage();
        for (SnappiiPage page : pages) {
            allControls.addAll(page.getControls());
        }

        return allControls;
    }

    /**
     * Sets the enabled flag on the values that the parent form value holds for this page's
     * controls. Nothing happens without a form value or a parent, and controls that have no value
     * are skipped.
     */
    public void enableValueOnPage(SnappiiPage page, boolean isEnable) {
        final SFormValue sFormValue = getValue();
        if (sFormValue != null) {
            final SFormValue parentValue = sFormValue.getParentValue();
            if (parentValue != null) {
                final List<Control> controls = page.getControls();
                for (Control control : controls) {
                    final String controlId = control.getControlId();
                    final SValue sValue = parentValue.getValueByControlId(controlId);
                    if (sValue != null) {
                        sValue.setEnabled(isEnable);
                    }
                }
            }
        }
    }

    @Override
    void buildLayout(SFormValue value) {
        // The adapter receives the parent value, and page values are looked up there, as in
        // enableValueOnPage.
        SFormValue parentFormValue = value.getParentValue();
        NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
        sViewFactory = new SViewFactory(getContext(), requestor);

        pagerAdapter = createPageAdapter(sViewFactory, parentFormValue);
        // The adapter must exist first because the subclass builds the pager around it.
        viewPager = createViewPager(pagerAdapter);
    }

    public ColoredFormPageAdapter createPageAdapter(SViewFactory factory, SFormValue value) {
        // Takes the button listener current at build time; later changes reach it through
        // setSButtonClickListener.
        ColoredFormPageAdapter adapter = new ColoredFormPageAdapter(factory, getButtonClickListener());
        final CONTROL control = getControl();
        final List<SnappiiPage> pages = control.getPages();
        adapter.addPageAll(pages);
        adapter.setFormValue(value);
        adapter.setListener(this);
        return adapter;
    }

    protected abstract ViewPager createViewPager(ColoredFormPageAdapter pagerAdapter);

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageCreationStarted(BaseFormPageAdapter pageAdapter, int position) {
    }

    @Override
    public void onPageCreated(BaseFormPageAdapter pageAdapter, int position, View view) {
        // Passes the adapter's callback on to the base class, using only the views of the page at
        // this position.
        List<SView> allVisibleViews = pageAdapter.getAttachedViews();
        List<SView> createdViews = pageAdapter.getViewsOnPage(position);
        this.onPageCreated(allVisibleViews, createdViews);
    }

    @Override
    public void onDestroyView() {
        if (sViewFactory != null) {
            sViewFactory = null;
        }
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonListener) {
        super.setSButtonClickListener(sButtonListener);
        // Before buildLayout the adapter is null, so the listener is only stored, and
        // createPageAdapter picks it up later.
        if (pagerAdapter != null) {
            pagerAdapter.setSButtonListener(sButtonListener);
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public ColoredFormPageAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    @Override
    public void saveState(StateBundle stateBundle) {
        MultipageContainerState multipageContainerState = new MultipageContainerState();
        // Needs the ViewPager, so it only works after buildLayout has run.
        multipageContainerState.currentPagePosition = getViewPager().getCurrentItem();
        stateBundle.setContainerState(getControlId(), multipageContainerState);
    }

    @Override
    public void restoreState(StateBundle stateBundle) {
        // No state is saved under this id on first display, which leaves the pager on its default
        // page.
        MultipageContainerState multipageContainerState = (MultipageContainerState) stateBundle.getContainerState(getControlId());
        if (multipageContainerState != null) {
            getViewPager().setCurrentItem(multipageContainerState.currentPagePosition);
        }
    }

    public static class MultipageContainerState extends ContainerState {
        int currentPagePosition;
    }
}
