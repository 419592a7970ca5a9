/*
 * A TextView that shows the image of its state on the left of its title and changes state on tap.
 * The checked field drives the image, and the bound value holds the same state for the form.
 * setValue copies the state from the value, and onClick writes the new state to both and then
 * notifies the listeners. Subclasses change the images through getDefaultImage and the tap result
 * through nextState, which SRadioInputView fixes at true. Custom images load asynchronously, and a
 * result that arrives after the state has changed is dropped.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.STwoStateValue;

import org.apache.commons.lang3.StringUtils;

/**
 * An input with two states (a check box, a radio button, the offline switch): it shows the image
 * of its state before its title, and a tap toggles it.
 */
public class TwoStateInputView<V extends STwoStateValue> extends TextView implements SView<V>, SCanBeChanged, View.OnClickListener {

    /**
     * DUMMY stands in for no listener, so onClick needs no null check.
     */
    protected SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private String controlId;
    private SnappiiFrame frame;
    private V value;
    /**
     * The displayed state. setValue and onClick keep it in step with the value.
     */
    private boolean checked;
    private boolean viewEnabled = true;
    private String uncheckedImagePath;
    private String checkedImagePath;

    public TwoStateInputView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(Color.BLACK);
        setCompoundDrawablePadding(8);
        setOnClickListener(this);
        // getDefaultImage is a virtual call, so a subclass override runs before the subclass
        // constructor body. SRadioInputView's override reads no fields.
        showState();
    }

    /** Images of the checked and the unchecked state; a blank path leaves the standard look. */
    public void load(String checkedImagePath, String uncheckedImagePath) {
        // Note the parameter order: checked path first, unchecked second.
        this.uncheckedImagePath = uncheckedImagePath;
        this.checkedImagePath = checkedImagePath;
        showState();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        showState();
    }

    /** The picture of a state when no image is given. */
    protected int getDefaultImage(boolean checked) {
        return checked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background;
    }

    /** The state a tap leads to. */
    protected boolean nextState() {
        return !checked;
    }

    private void showState() {
        // The state at the time of the request. If the user toggles back before the image arrives,
        // shown no longer equals checked and the late image is dropped.
        final boolean shown = checked;
        String path = shown ? checkedImagePath : uncheckedImagePath;
        // A blank path, or an ImageLoader not yet initialized, both lead to the standard resource
        // image.
        if (StringUtils.isNotBlank(path) && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().loadImage(path, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap image) {
                    if (shown == checked && image != null) {
                        setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), image), null, null, null);
                    }
                }
            });
        } else {
            setCompoundDrawablesWithIntrinsicBounds(getDefaultImage(checked), 0, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a value, taps change nothing.
        if (!viewEnabled || value == null) {
            return;
        }
        boolean next = nextState();
        // For a radio button that is already checked, nextState gives true again, so the tap
        // returns here without notifying anyone.
        if (next == checked) {
            return;
        }
        // The value is updated before the view and the listeners. It is also marked as neither
        // empty nor default.
        value.setChecked(next);
        value.setEmpty(false);
        value.setDefault(false);
        setChecked(next);
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        // Listeners are called only if they ask to receive changes.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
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
    public V getValue() {
        return value;
    }

    @Override
    public void setValue(V value) {
        this.value = value;
        if (value != null) {
            // A value marked empty shows as unchecked even if its checked flag is set. A null
            // value leaves the current state and image unchanged.
            checked = value.isChecked() && !value.isEmpty();
            showState();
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
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        // A disabled view shows at half opacity.
        setAlpha(enabled ? 1f : 0.5f);
        if (value != null) {
            // The value counts as enabled only when the view is both enabled and visible.
            // setVisible applies the same rule, so a hidden but enabled view gives false.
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
            value.setEnabled(visible && viewEnabled);
        }
    }
}
