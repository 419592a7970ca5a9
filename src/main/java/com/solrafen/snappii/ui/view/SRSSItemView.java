/*
 * Shows one RSS item's title, publication date and HTML description. The constructor inflates the
 * layout and gives all three text views the app typeface and the theme's foreground color.
 * createView copies the control id and frame from the control and returns the view with no value.
 * setValue stores a clone under this view's control id and fills the text views from its RssItem
 * only when that clone is non-empty. Listeners are ignored, so value changes are never reported.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.ui.adapters.RSSArrayAdapter;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SRSSItemValue;
import com.the_mobile_app_shop.load_one_app.R;

public class SRSSItemView extends FrameLayout implements SView<SRSSItemValue> {

    private String controlId;
    private SnappiiFrame frame;

    private SRSSItemValue value;
    TextView tvTitle;
    TextView tvPubDate;
    TextView tvDescription;

    public SRSSItemView(Context context) {
        super(context);

        // Attaching to this view lets the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.rss_item_layout, this, true);

        // The typeface and color are looked up once and shared by all three text views.
        Typeface typeface = StylingUtils.getAppTypeFace();
        int textColor = SnappiiApplication.getAppTheme().getForegroundColor();
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setTypeface(typeface);
        tvTitle.setTextColor(textColor);

        tvPubDate = (TextView) findViewById(R.id.tv_pub_date);
        tvPubDate.setTypeface(typeface);
        tvPubDate.setTextColor(textColor);

        tvDescription = (TextView) findViewById(R.id.tv_description);
        tvDescription.setTypeface(typeface);
        tvDescription.setTextColor(textColor);
    }

    /**
     * The text views stay as inflated until setValue supplies a non-empty value.
     */
    public static SRSSItemView createView(Context context, Control control) {
        SRSSItemView sRSSItemView = new SRSSItemView(context);
        sRSSItemView.setControlId(control.getControlId());
        sRSSItemView.setFrame(control.getFrame());

        return sRSSItemView;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SRSSItemValue getValue() {
        return value;
    }

    @Override
    public void setValue(SRSSItemValue value) {
        this.value = value.clone(getControlId());
        // An empty value is still stored but leaves the old text on screen. Example: after a
        // filled item and then an empty one, the view still shows the first item while getValue
        // returns the empty clone.
        if (!this.value.isEmpty()) {
            updateView();
        }
    }

    private void updateView() {
        // Reads from the stored clone through getValue, not from the argument passed to setValue.
        RssItem rssItem = getValue().getRssItem();
        tvTitle.setText(rssItem.getTitle());
        tvPubDate.setText(rssItem.getPubDate());

        String description = rssItem.getDescription();
        // The description is rendered as HTML, and its images are resolved through
        // RssImageGetter for this text view. No tag handler is given. An empty one shows no text.
        Spanned span = Html.fromHtml(description, new RSSArrayAdapter.RssImageGetter(tvDescription), null);
        tvDescription.setText(span);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // no-op
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }
}
