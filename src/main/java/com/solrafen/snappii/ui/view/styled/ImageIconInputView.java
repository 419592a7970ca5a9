/*
 * An abstract image-input widget that shows a placeholder icon layered onto its background until
 * an image loads, then swaps to a plain background and shows the image with rounded corners.
 * Clicks are debounced in onClick before reaching the onClickInternal hook. Drawable state carries
 * two custom flags: a required flag, raised while the value from getValue fails an empty check,
 * and an enabled flag. setEnabled also turns the shown image grayscale or back to color. The size
 * of the last loaded bitmap is kept in imageWidth/imageHeight for subclasses.
 */
package com.solrafen.snappii.ui.view.styled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.validation.Validation;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.ui.view.CustomViewStates;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;
import com.the_mobile_app_shop.load_one_app.R;

public abstract class ImageIconInputView<V extends SValue> extends ImageView
        implements View.OnClickListener, SCanBeChanged, SClickable, SView<V> {

    private static final String TAG = ImageIconInputView.class.getSimpleName();

    private UserInputListener userInputListener;
    private boolean required;
    private SnappiiFrame frame;
    private String controlId;
    /**
     * Starts as the DUMMY listener, so getSViewListener returns a non-null listener unless null is
     * passed to setSViewListener.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;

    /**
     * Boxed so both stay null until a bitmap finishes loading or a setter assigns them.
     */
    private Integer imageHeight;
    private Integer imageWidth;

    /**
     * Kept as a field so setIconResourceId can swap its icon layer and showIcon can restore it
     * after hideIcon installed the plain background.
     */
    private LayerDrawable backgroundWithIcon;

    protected SButtonListener sButtonClickListener = null;
    /**
     * Time of the last accepted click; starting at 0 lets the first click through.
     */
    private long lastClickMills = 0;

    public ImageIconInputView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);

        setOnClickListener(this);

        // The cast requires the resource to inflate as a layer-list, since setIconResourceId
        // replaces a layer by id.
        backgroundWithIcon = (LayerDrawable) ContextCompat.getDrawable(getContext(),
                R.drawable.image_input_background_with_icon);
        ViewUtils.setBackgroundDrawable(this, backgroundWithIcon);
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * Rasterizes the icon into a square bitmap of input_icon_size per side and puts it into the
     * icon layer. Drawing it at that fixed size, with center gravity, keeps the icon at that size
     * in the middle instead of stretching it to the view bounds.
     */
    public void setIconResourceId(int iconResId) {
        Drawable iconDrawable = ContextCompat.getDrawable(getContext(), iconResId);
        int iconDrawableWidth = getResources().getDimensionPixelOffset(R.dimen.input_icon_size);
        int iconDrawableHeight = getResources().getDimensionPixelOffset(R.dimen.input_icon_size);

        BitmapDrawable scaledIconDrawable = drawableToBitmapDrawable(iconDrawable, iconDrawableWidth, iconDrawableHeight);

        scaledIconDrawable.setGravity(Gravity.CENTER);

        backgroundWithIcon.setDrawableByLayerId(R.id.image_input_icon_layer, scaledIconDrawable);
        invalidate();
    }

    /**
     * Sets the bounds of the passed drawable as a side effect before drawing it into a new
     * ARGB_8888 bitmap of the given size.
     */
    private BitmapDrawable drawableToBitmapDrawable(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return new BitmapDrawable(getResources(), bitmap);
    }

    public void showImage(String uri) {
        int imageCornerRadius = getResources().getDimensionPixelSize(R.dimen.input_field_corner_radius);

        // No memory cache but disk cache, EXIF orientation applied, no scaling at decode, and
        // corners rounded to the input field radius.
        DisplayImageOptions opts = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.NONE)
                .displayer(new RoundedBitmapDisplayer(imageCornerRadius))
                .build();
        ImageLoader.getInstance().displayImage(uri, this, opts, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                String message = failReason.getType().toString();
                if (failReason.getCause() != null) {
                    message += " " + failReason.getCause().toString();
                }
                Log.e(TAG, message, failReason.getCause());
                // On failure the view falls back to the icon background.
                showIcon();
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The loaded image covers the view, so the icon background is swapped for the
                // plain one.
                hideIcon();
                if (bitmap != null) {
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                }
                // The newly displayed drawable has no color filter, so the grayscale filter is
                // reapplied here when the view is disabled.
                setImageEnabled(isEnabled());
                refreshDrawableState();
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Log.e(TAG, "loading of " + s + " cancelled");
            }
        });
    }

    public void hideImage() {
        // Cancelling first stops a pending load from filling the view again after it is cleared.
        ImageLoader.getInstance().cancelDisplayTask(this);
        setImageDrawable(null);
        showIcon();
    }

    public void showIcon() {
        clearColorFilter();
        ViewUtils.setBackgroundDrawable(this, backgroundWithIcon);
        refreshIcon();
    }

    /**
     * Only refreshes drawable state, so state-dependent backgrounds pick up the current required
     * and enabled flags.
     */
    public void refreshIcon() {
        refreshDrawableState();
    }

    public void hideIcon() {
        setBackgroundResource(R.drawable.image_input_background);
    }

    public void setRequired(boolean required) {
        this.required = required;
        // Refreshing here makes the required flag show at once instead of at the next state
        // change.
        refreshDrawableState();
    }

    protected void notifyUserInputListener() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    /**
     * Does nothing at this level.
     */
    @Override
    public void setValue(V value) {
    }

    /**
     * Ignores click events that occur within 500 ms of the last handled one.
     */
    @Override
    public void onClick(View view) {
        // A click counts only if at least 500 ms have passed since the last accepted one; ignored
        // clicks do not move the timestamp. Example: accepted at 1000, a click at 1300 is dropped
        // (300 < 500), and one at 1600 is accepted (600 >= 500).
        long now = System.currentTimeMillis();
        if (now - lastClickMills >= 500) {
            lastClickMills = now;
            onClickInternal(view);
        }
    }

    /**
     * Hook for subclasses; reached only through the debounced onClick. The default does nothing.
     */
    protected void onClickInternal(View view) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // With an empty value the icon is shown rather than an image, so the filter is only
        // touched when there is a value.
        if (isNotEmpty()) {
            setImageEnabled(enabled);
        }
        refreshDrawableState();
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    private void setImageEnabled(boolean enabled) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (!enabled) {
                ColorMatrix matrix = new ColorMatrix();
                // Saturation 0 removes all color, giving a grayscale image while disabled.
                matrix.setSaturation(0);
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                drawable.setColorFilter(cf);
            } else {
                drawable.clearColorFilter();
            }
        }
    }

    private boolean isNotEmpty() {
        V value = getValue();
        return value != null && !value.isEmpty();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // tell android create more extra space and allow add more state
        int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        // The extra space requested covers the two merges below.
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }

        if (isViewEnabled()) {
            mergeDrawableStates(drawableState, CustomViewStates.ENABLE_VIEW_STATE_SET);
        }

        return drawableState;
    }

    /**
     * Not required gives false. Required with a null value gives true. Required with a value gives
     * true only when the empty validation returns a non-zero status, so the flag clears once the
     * value passes that check.
     */
    protected boolean needRequiredState() {
        boolean result = false;
        if (required) {
            result = true;
            if (getValue() != null) {
                Validation validation = ValidationsFactory.empty();
                result = validation.validate(getValue()).getStatus() != 0;
            }
        }
        return result;
    }

    /**
     * Returns null until a bitmap has loaded or a setter has run.
     */
    protected Integer getImageHeight() {
        return imageHeight;
    }

    protected Integer getImageWidth() {
        return imageWidth;
    }

    protected void setImageWidth(Integer imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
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
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    protected SViewListener getSViewListener() {
        return sViewListener;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonClickListener = sButtonClickListener;
    }
}
