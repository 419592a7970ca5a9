/*
 * Creates the view for each tab of a SlidingTabLayout by inflating a configured layout and filling
 * in its optional title and icon views. All settings are fixed once by the Builder, whose
 * constructor picks the layout and which of the text and icon view ids are set. An id of -1 marks
 * that part as absent, so it is skipped. The title comes from the pager adapter; the icon URL
 * comes from the page when the adapter is a BaseFormPageAdapter and the page is an
 * ExpandedSnappiiPage.
 */
package com.solrafen.snappii.ui.view.MultiTab;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.config.controls.ExpandedSnappiiPage;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.adapters.BaseFormPageAdapter;
import com.solrafen.snappii.ui.view.styled.TintableImageView;
import com.the_mobile_app_shop.load_one_app.R;

public class CustomTabProvider implements SlidingTabLayout.TabProvider {
    private float textSize;
    private Typeface textTypeface;
    private ColorStateList contentColor;
    private boolean isTintedIcon;
    private boolean isTextBold;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int tabViewIconViewId;

    /**
     * Private, so instances come only from Builder.build(), which copies every setting.
     */
    private CustomTabProvider() {
    }

    @Override
    public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View tabView = inflater.inflate(tabViewLayoutId, container, false);
        if (tabView != null && tabViewTextViewId != -1) {
            TextView tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
            // The size is read as raw pixels, so callers must pass an already scaled value; the
            // Builder default of 14 therefore means 14 px.
            tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (textTypeface != null) {
                // With a typeface, bold is applied on top of it. Without one, bold still applies
                // to the default family. With neither, the layout's own typeface stays.
                if (isTextBold) {
                    tabTitleView.setTypeface(textTypeface, Typeface.BOLD);
                } else {
                    tabTitleView.setTypeface(textTypeface);
                }
            } else if (isTextBold) {
                tabTitleView.setTypeface(null, Typeface.BOLD);
            }
            if (contentColor != null) {
                tabTitleView.setTextColor(contentColor);
            }
            tabTitleView.setText(adapter.getPageTitle(position));
        }
        if (tabView != null && tabViewIconViewId != -1 && adapter instanceof BaseFormPageAdapter) {
            SnappiiPage page = ((BaseFormPageAdapter) adapter).getPage(position);
            // Pages that are not ExpandedSnappiiPage have no icon URL, so null is passed to the
            // loader.
            String url = page instanceof ExpandedSnappiiPage ? ((ExpandedSnappiiPage) page).getIcon() : null;
            TintableImageView tabImageView = (TintableImageView) tabView.findViewById(tabViewIconViewId);
            ImageLoader.getInstance().displayImage(url, tabImageView);
            // Tinting needs both the flag and a color. It uses the same state list as the text, so
            // the icon follows the selected and default colors.
            if (isTintedIcon && contentColor != null) {
                tabImageView.setTintColor(contentColor);
            }
        }
        return tabView;
    }

    public static class Builder {
        private float textSize = 14;
        private Typeface textTypeface;
        private ColorStateList contentColor;
        private boolean isTintedIcon = false;
        private boolean isTextBold = false;
        private int tabViewLayoutId = -1;
        private int tabViewTextViewId = -1;
        private int tabViewIconViewId = -1;

        /**
         * Text-only tab: the default text layout is used and no icon id is set.
         */
        public Builder() {
            this.tabViewLayoutId = R.layout.multi_tab_custom_tab_text;
            this.tabViewTextViewId = R.id.custom_tab_text;
        }

        /**
         * Icon-only tab: the text id stays -1, so text size, typeface and bold settings have no
         * effect.
         */
        public Builder(int layoutId, int iconViewId) {
            this.tabViewLayoutId = layoutId;
            this.tabViewIconViewId = iconViewId;
        }

        public Builder(int layoutId, int iconViewId, int textViewId) {
            this.tabViewLayoutId = layoutId;
            this.tabViewIconViewId = iconViewId;
            this.tabViewTextViewId = textViewId;
        }

        public Builder setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder setTextTypeface(Typeface textTypeface) {
            this.textTypeface = textTypeface;
            return this;
        }

        public Builder setContentColor(ColorStateList contentColor) {
            this.contentColor = contentColor;
            return this;
        }

        public Builder setTintedIcon(boolean tintedIcon) {
            isTintedIcon = tintedIcon;
            return this;
        }

        public Builder setTextBold(boolean isBold) {
            isTextBold = isBold;
            return this;
        }

        /**
         * Copying the fields means later changes to this Builder do not alter a provider that was
         * already built.
         */
        public CustomTabProvider build() {
            CustomTabProvider provider = new CustomTabProvider();
            provider.textSize = textSize;
            provider.textTypeface = textTypeface;
            provider.contentColor = contentColor;
            provider.isTintedIcon = isTintedIcon;
            provider.isTextBold = isTextBold;
            provider.tabViewLayoutId = tabViewLayoutId;
            provider.tabViewTextViewId = tabViewTextViewId;
            provider.tabViewIconViewId = tabViewIconViewId;
            return provider;
        }
    }
}
