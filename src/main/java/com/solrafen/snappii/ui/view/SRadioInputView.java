package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.values.SRadioInputValue;

/**
 * One radio button of a group: a tap checks it (never unchecks); the form's RadioInputManager
 * then unchecks the others of the group.
 */
public class SRadioInputView extends TwoStateInputView<SRadioInputValue> {

    public SRadioInputView(Context context) {
        super(context);
    }

    public static SRadioInputView createView(Context context, RadioInput radioInput) {
        SRadioInputView view = new SRadioInputView(context);
        view.setControlId(radioInput.getControlId());
        view.setFrame(radioInput.getFrame());
        view.setText(radioInput.getTitle());
        return view;
    }

    @Override
    protected int getDefaultImage(boolean checked) {
        return checked ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background;
    }

    @Override
    protected boolean nextState() {
        return true;
    }
}
