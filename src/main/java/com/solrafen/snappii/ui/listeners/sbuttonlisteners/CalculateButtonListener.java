/*
 * Runs a calculate button by recalculating the button's target fields with a formulas manager
 * built over the given controls and form value. Recalculated values go to the parent view when it
 * is a FormView, which then handles them. Otherwise this listener writes them into the form value
 * itself.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;

import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class CalculateButtonListener implements Executor, ControlValueFormulasManager.OnValueRecalculatedListener {
    private CalculateButton calculateButton;
    private View parentView;
    private SFormValue formValue;
    private List<Control> controls;

    public CalculateButtonListener(CalculateButton button, View parentView, List<Control> controls, SFormValue formValue) {
        this.calculateButton = button;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    @Override
    public void valueRecalculated(String controlId, SValue value) {
        // Without a form value there is nowhere to store the result, so it is dropped.
        if(formValue != null) {
            SValue sValue = formValue.getValueByControlId(controlId);
            // Clears the empty flag before copying the text, so the stored value is treated as
            // filled.
            sValue.setEmpty(false);
            sValue.setTextValue(value.getTextValue());
        }
    }

    @Override
    public void execute() {
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(
                controls, formValue, true, false);
        if (parentView instanceof FormView) {
            formulasManager.setValueRecalculatedListener((ControlValueFormulasManager.OnValueRecalculatedListener) parentView);
        } else {
            formulasManager.setValueRecalculatedListener(this);
        }
        formulasManager.recalculateControls(calculateButton.getCalculatedFieldsId());
    }
}
