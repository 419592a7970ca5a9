/*
 * Shows a MultiTabControl's pages in a ViewPager with an optional SlidingTabLayout strip above it.
 * createViewPager inflates the layout, wires the adapter and styles the strip from the control's
 * scaled settings. It also installs a page colorizer that paints each page with its configured
 * background. visibilityOfTabChanged later adds or removes one page in the adapter at runtime,
 * keeping the control's page order, and then refreshes the strip.
 */
package com.solrafen.snappii.ui.view.MultiTab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.view.form.AbstractMultipageContainerView;
import com.solrafen.snappii.utils.StylingUtils;
import com.the_mobile_app_shop.load_one_app.R;

import java.util.List;

public class MultiTabView extends AbstractMultipageContainerView<MultiTabControl> {

    public MultiTabView(Context context) {
        super(context);
    }

    @Override
    public void init(MultiTabControl control, double scale) {
        super.init(control, scale);
    }

    /**
     * Pages are matched by page id, and only ExpandedSnappiiPage instances carry one. A null or
     * empty name, or a name that matches no page, changes nothing.
     */
    public void visibilityOfTabChanged(String pageName, boolean isVisible) {
        if (pageName != null && !pageName.isEmpty()) {
            SnappiiPage currentPage = null;
            List<SnappiiPage> snappiiPages = getControl().getPages();
            for (SnappiiPage page : snappiiPages) {
                if (!(page instanceof ExpandedSnappiiPage)){
                    continue;
                }
                String pageId = ((ExpandedSnappiiPage) page).getPageId();
                if (pageName.equals(pageId)) {
                    currentPage = page;
                    break;
                }
            }
            if (currentPage != null){
                // A negative position means the page is not currently in the adapter.
                int position = getPagerAdapter().getPagePosition(currentPage);
                boolean needUpdateTabLayout = false;
                enableValueOnPage(currentPage, isVisible);
                if (isVisible) {
                    if (position < 0){
                        // Finds the insert position so that adapter order follows the control's
                        // order: the last page up to this one that is still shown gives its
                        // position plus one. Example: control pages A, B, C, D with only A and D
                        // shown, at 0 and 1. Showing C scans A (0, so 1), then B and C (absent),
                        // and inserts at 1, giving A, C, D. If no earlier page is shown, the page
                        // goes first.
                        int initPosition = snappiiPages.indexOf(currentPage);
                        int currentPosition = -1;
                        for (int i = 0; i <= initPosition; i++){
                            SnappiiPage page = snappiiPages.get(i);
                            int itemPosition = getPagerAdapter().getPagePosition(page);
                            if (itemPosition >= 0){
                                currentPosition = itemPosition + 1;
                            }
                        }
                        if (currentPosition == -1){
                            currentPosition = 0;
                        }
                        getPagerAdapter().addPage(currentPosition, currentPage);
                        needUpdateTabLayout = true;
                    }
                } else {
                    // In the hide branch the strip is refreshed even if the page was already
                    // absent from the adapter.
                    getPagerAdapter().removePage(currentPage);
                    needUpdateTabLayout = true;
                }
                if (needUpdateTabLayout){
                    // The strip is rebuilt after the adapter's page set changes, so that its tabs
                    // match the pages.
                    SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
                    slidingTabLayout.update();
                }
            }
        }
    }

    @Override
    protected ViewPager createViewPager(ColoredFormPageAdapter adapter) {
        // Attaching to this view makes the inflated hierarchy part of it, so the pager and strip
        // are found within it.
        View pagerView = LayoutInflater.from(getContext()).inflate(R.layout.multi_tab_layout, this, true);
        ViewPager viewPager = (ViewPager) pagerView.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) pagerView.findViewById(R.id.sliding_tabs);
        MultiTabControl multiTabControl = getControl();
        // With tabs hidden, the strip is removed from layout and never bound to the pager.
        if (multiTabControl.isTabsVisible()) {
            applyControlSettings(slidingTabLayout, multiTabControl);
            slidingTabLayout.setViewPager(viewPager);
        } else {
            slidingTabLayout.setVisibility(GONE);
        }
        adapter.setPageColorizer(new SimplePageColorizer());
        return viewPager;
    }

    private class SimplePageColorizer implements ColoredFormPageAdapter.PageColorizer {

        /**
         * Pages other than ExpandedSnappiiPage get a transparent background.
         */
        @Override
        public int getPageColor(SnappiiPage page, int position) {
            if (page instanceof ExpandedSnappiiPage) {
                return ((ExpandedSnappiiPage) page).getBackgroundColor().getValue();
            }
            return Color.TRANSPARENT;
        }
    }

    private void applyControlSettings(SlidingTabLayout tabLayout, MultiTabControl control) {
        double scale = getScale();
        // Tab height and font size are both multiplied by the view's scale; for example, a height
        // of 40 at scale 1.5 gives 60 px.
        int tabHeight = (int) (control.getTabHeight() * scale);
        int backgroundDefaultColor = control.getTabBackgroundDefaultColor().getValue();
        int tabContentSelectedColor = control.getTabBackgroundSelectedColor().getValue();
        SlidingTabLayout.TabColorizer simpleTabColorizer = new SimpleTabColorizer(tabContentSelectedColor);
        ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
        layoutParams.height = tabHeight;
        // The indicator thickness equals the tab height, so the selected tab's indicator covers
        // the whole tab and acts as its selected background color.
        tabLayout.setSelectedIndicatorThickness(tabHeight);
        tabLayout.setBackgroundColor(backgroundDefaultColor);
        tabLayout.setCustomTabColorizer(simpleTabColorizer);
        MultiTabControl.TabMode tabMode = control.getTabMode();
        boolean isTintedIcon = control.isTintedIcon();
        float textSize = (float) (control.getTabFontSize() * scale);
        Typeface typeFace = StylingUtils.getTypeFaceOneOf(control.getTabFontName());
        ColorStateList colorStateList = createColorStateList(control);
        boolean isTextBold = control.isTextBold();
        SlidingTabLayout.TabProvider tabProvider = getTabProvider(tabMode, textSize, typeFace, isTintedIcon, colorStateList, isTextBold);
        tabLayout.setCustomTabView(tabProvider);
    }

    private ColorStateList createColorStateList(MultiTabControl multiTabControl){
        // The selected state must come before the wildcard, because a ColorStateList uses the
        // first matching entry and the wildcard matches every state.
        return new ColorStateList(
                new int[][]{
                        {android.R.attr.state_selected},
                        StateSet.WILD_CARD
                },
                new int[]{
                        multiTabControl.getTabContentSelectedColor().getValue(),
                        multiTabControl.getTabContentDefaultColor().getValue()
                });
    }

    private SlidingTabLayout.TabProvider getTabProvider(MultiTabControl.TabMode tabMode,
                                  float textSize,
                                  Typeface textTypeface,
                                  boolean isTintedIcon,
                                  ColorStateList contentColor,
                                  boolean isTextBold){
        CustomTabProvider.Builder builder;
        // ICON_TEXT uses both icon and text. ICON uses only the icon, so the text settings are
        // skipped. Every other mode falls to the text-only default layout. The content color is
        // applied in all modes.
        switch (tabMode) {
            case ICON_TEXT:
                builder = new CustomTabProvider.Builder(R.layout.multi_tab_custom_tab_icon_and_text,
                        R.id.custom_tab_icon,
                        R.id.custom_tab_text)
                        .setTextSize(textSize)
                        .setTextTypeface(textTypeface)
                        .setTintedIcon(isTintedIcon)
                        .setTextBold(isTextBold);
                break;
            case ICON:
                builder = new CustomTabProvider.Builder(R.layout.multi_tab_custom_tab_icon,
                        R.id.custom_tab_icon)
                        .setTintedIcon(isTintedIcon);
                break;
            default:
                builder = new CustomTabProvider.Builder()
                        .setTextSize(textSize)
                        .setTextTypeface(textTypeface)
                        .setTextBold(isTextBold);
                break;
        }
        return  builder.setContentColor(contentColor).build();
    }

    private class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

        /**
         * One color for every tab position.
         */
        private final int indicatorColor;

        SimpleTabColorizer(int color) {
            indicatorColor = color;
        }

        @Override
        public int getIndicatorColor(int position) {
            return indicatorColor;
        }

        @Override
        public int getDividerColor(int position) {
            // Zero is fully transparent as an ARGB color, so no divider is visible between tabs.
            return 0;
        }
    }
}
