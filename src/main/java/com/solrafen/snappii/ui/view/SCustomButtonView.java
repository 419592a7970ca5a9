/*
 * Renders a configured control as a frame with an image layer under a centered text layer. The
 * generic createView copies the id and frame, applies the font and scaled text size, then takes
 * one of three paths. Labels get text, size, color and alignment but no click handler; controls
 * with an image URL load that image; other non-Image controls get their title and a rounded themed
 * background. Clicks go to the SButtonListener while enabled, and activity results go to an
 * optional WaitActivityResult. Enabled and visibility changes are copied into the value's enabled
 * flag.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedLabel;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * The view of a plain control: a label's text, an image, or a button with its image or its
 * themed title. A value with text (data bound to the control) is shown in place of the title. A tap
 * goes to the button listener, which picks the control's action.
 */
public class SCustomButtonView extends FrameLayout implements SView<SValue>, SClickable, WaitActivityResult, View.OnClickListener {

    private final ImageView imageView;
    private final TextView textView;
    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private boolean viewEnabled = true;
    private SButtonListener sButtonListener;
    /**
     * Optional delegate for activity results; while null, onActivityResult reports every result as
     * not handled.
     */
    private WaitActivityResult waitActivityResult;

    public SCustomButtonView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is added first, so the text added next is drawn above it.
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static SCustomButtonView createView(Context context, Control control) {
        return createView(new SCustomButtonView(context), control);
    }

    /** Sets up the view (this class's or a subclass's) of a plain control. */
    public static <T extends SCustomButtonView> T createView(T target, Control control) {
        // Generic so a subclass instance can be set up here and handed back with its own type; the
        // private fields are reached through this variable.
        SCustomButtonView view = target;
        Context context = view.getContext();
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        Config config = SnappiiApplication.getConfig();
        double scale = config.getScale();
        view.textView.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName(), SnappiiApplication.getAppTheme().getGlobalFont()));
        // Base size is the configured initial size times the scale, in pixels. Example: initial
        // size 14 at scale 1.5 gives 21 px. A label's own positive font size replaces it below.
        view.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * scale));
        if (control instanceof Label) {
            Label label = (Label) control;
            // Only an AdvancedLabel's text is read as HTML; the null check keeps Html.fromHtml off
            // null text, which is then set as is.
            view.textView.setText(label instanceof AdvancedLabel && label.getText() != null
                    ? Html.fromHtml(label.getText()) : label.getText());
            if (label.getFontSize() > 0) {
                view.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (label.getFontSize() * scale));
            }
            // A color of zero counts as unset, so the theme's foreground color is used.
            view.textView.setTextColor(label.getColor() != 0 ? label.getColor() : SnappiiApplication.getAppTheme().getForegroundColor());
            view.textView.setGravity(gravity(label.getTextAlignment(), label.getVerticalAlign()));
            // Labels return before the click listener is attached, so a tap on a label never
            // reaches the button listener.
            return target;
        }
        if (StringUtils.isNotBlank(control.getImageUrl())) {
            view.imageView.setContentDescription(control.getTitle());
            // The image loads only if the shared ImageLoader was initialized; otherwise the image
            // view stays empty.
            if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().displayImage(control.getImageUrl(), view.imageView);
            }
        } else if (!(control instanceof Image)) {
            view.textView.setText(control.getTitle());
            ButtonTheme theme = control.getTheme() != null ? control.getTheme() : SnappiiApplication.getAppTheme().getButtonTheme();
            view.textView.setTextColor(theme.getTextColor());
            // Corner radius is 6 dp in pixels: at density 2.0 that is 12 px.
            float radius = 6 * context.getResources().getDisplayMetrics().density;
            StateListDrawable background = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, and the empty set matches
            // every state, so the pressed entry must come first or it is never shown.
            background.addState(new int[]{android.R.attr.state_pressed}, roundRect(theme.getPressColor(), radius));
            background.addState(new int[0], roundRect(theme.getBackgroundColor(), radius));
            ViewUtils.setBackgroundDrawable(view, background);
        }
        view.setOnClickListener(view);
        return target;
    }

    private static GradientDrawable roundRect(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private static int gravity(String horizontal, String vertical) {
        // Unknown or null words fall back to LEFT and TOP. Example: center and middle give
        // CENTER_HORIZONTAL | CENTER_VERTICAL; right and bottom give RIGHT | BOTTOM.
        int h = "center".equalsIgnoreCase(horizontal) ? Gravity.CENTER_HORIZONTAL
                : "right".equalsIgnoreCase(horizontal) ? Gravity.RIGHT : Gravity.LEFT;
        int v = "middle".equalsIgnoreCase(vertical) || "center".equalsIgnoreCase(vertical) ? Gravity.CENTER_VERTICAL
                : "bottom".equalsIgnoreCase(vertical) ? Gravity.BOTTOM : Gravity.TOP;
        return h | v;
    }

    @Override
    public void onClick(View v) {
        if (viewEnabled && sButtonListener != null) {
            sButtonListener.onSButtonClick(this);
        }
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        sButtonListener = listener;
    }

    /** The action of this button that waits for an activity result, if any. */
    public WaitActivityResult getWaitActivityResult() {
        return waitActivityResult;
    }

    public void setWaitActivityResult(WaitActivityResult waitActivityResult) {
        this.waitActivityResult = waitActivityResult;
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        return waitActivityResult != null && waitActivityResult.onActivityResult(bundle);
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
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // Only a non-empty text replaces what is shown; a null or empty value keeps the current
        // title or label text.
        if (value != null && !value.isEmpty() && StringUtils.isNotEmpty(value.getTextValue())) {
            textView.setText(value.getTextValue());
        }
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
        // A plain control never changes its value by itself.
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        // Half alpha marks the disabled state. The value counts as enabled only while the view is
        // both enabled and visible.
        setAlpha(enabled ? 1f : 0.5f);
        if (value != null) {
            value.setEnabled(enabled && isVisible());
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
        if (value != null) {
            // Same rule as setViewEnabled: visible and enabled together.
            value.setEnabled(visible && viewEnabled);
        }
    }
}
