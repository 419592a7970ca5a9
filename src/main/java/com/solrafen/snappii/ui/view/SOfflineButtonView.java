/*
 * A two-state button built from a DataPreloadButton: createView copies the control id and frame,
 * passes the offline and online image paths to load, and makes the view its own click listener.
 * Clicks are forwarded to an SButtonListener when one is set. The enabled state the platform sees
 * combines the caller's requested state with a loading flag.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.values.STwoStateValue;

public class SOfflineButtonView extends TwoStateInputView <STwoStateValue> implements View.OnClickListener, SClickable {

    private static final String TAG = SOfflineButtonView.class.getName();
    public static SView createView(final Context context, final DataPreloadButton button) {
        final SOfflineButtonView sView = new SOfflineButtonView(context);
        sView.setControlId(button.getControlId());
        sView.setFrame(button.getFrame());
        sView.load(button.getOfflineImagePath(), button.getOnlineImagePath());
        sView.setOnClickListener(sView);
        return sView;
    }

    private boolean loadingInProgress = false;
    /**
     * Holds the requested enabled state apart from the loading flag, starting from the view's
     * state at construction.
     */
    private boolean enabled = isEnabled();

    private SButtonListener sButtonClickListener;
    private STwoStateValue value;

    public SOfflineButtonView(Context context) {
        super(context);
    }

    @Override
    public STwoStateValue getValue() {
        return value;
    }

    @Override
    public void setValue(STwoStateValue value) {
        if(value != null){
            super.setValue(value);
            // A null value is ignored. The stored copy is a clone under this view's id, and the
            // view shows as checked only if the value is both checked and non-empty.
            this.value = value.clone(getControlId());
            setChecked(value.isChecked() && !value.isEmpty());
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Fires for every setChecked call, including the one from setValue, but only while the
        // listener's wantReceive returns true.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonClickListener = sButtonClickListener;
    }

    @Override
    public void onClick(View v) {
        if (sButtonClickListener != null) sButtonClickListener.onSButtonClick(this);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        // Example: setEnabled(true) while loading gives super false; a later
        // setLoadingInProgress(false) then gives true.
        super.setEnabled(!loadingInProgress && enabled);
    }

    public void setLoadingInProgress(boolean inProgress) {
        loadingInProgress = inProgress;
        super.setEnabled(!loadingInProgress && enabled);
    }
}
