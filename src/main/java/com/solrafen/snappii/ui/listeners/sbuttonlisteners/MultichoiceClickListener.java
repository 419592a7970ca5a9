/*
 * Opens the choice dialog for a multiple choice control inside a form, first recalculating its
 * options when they come from database options.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

public class MultichoiceClickListener implements Executor {

    private static final String TAG = MultichoiceClickListener.class.getSimpleName();

    private View parentView;
    private List<Control> buttons;
    private SFormValue formValue;
    private String controlId;
    private SView view;

    public MultichoiceClickListener(String controlId, List<Control> buttons, View parentView, SView view, SFormValue formValue) {
        this.controlId = controlId;
        this.parentView = parentView;
        this.formValue = formValue;
        this.buttons = buttons;
        this.view = view;
    }

    @Override
    public void execute() {
        // Only a FormView parent is accepted; any other parent just logs an error and nothing
        // opens.
        if (!(parentView instanceof FormView)) {
            Log.e(TAG, "Invalid parent view for select button");
        } else {
            Config config = SnappiiApplication.getConfig();
            // The control is looked up in config by id; if it is not a MultipleChoiceList, nothing
            // happens.
            Control button = config.getControlById(controlId);
            if (button instanceof MultipleChoiceList) {
                // Options bound to database options are recalculated for this control only, using
                // the given sibling controls and form value, before the dialog opens.
                if (((MultipleChoiceList) button).getDbOptions() != null) {
                    ControlValueFormulasManager listsManager = new ControlValueFormulasManager(buttons, formValue, true, false);
                    listsManager.recalculateControl(controlId);
                }

                // The dialog opens only for an SMultiChoiceView; any other view skips it without a
                // message.
                if (view instanceof SMultiChoiceView) {
                    ((SMultiChoiceView) view).showChoicesDialog();
                }
            }
        }
    }
}
