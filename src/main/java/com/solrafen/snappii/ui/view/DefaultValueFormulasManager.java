package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.interfaces.HasDefaultValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The default-value formulas of a form's inputs: a default value that starts with '=' is a
 * formula. Results go to the default-value listener, which applies them while the value is still
 * a default.
 */
public class DefaultValueFormulasManager extends ControlValueFormulasManager {

    public DefaultValueFormulasManager(List<Control> controls, SFormValue formValue) {
        super(controls, formValue, true, false);
    }

    /**
     * The controls that have no value among the form-level autofill values.
     */
    public static List<Control> getControlsWithoutValues(Collection<Control> controls, List<SValue> formLevelAutoFill) {
        Set<String> filled = new HashSet<>();
        if (formLevelAutoFill != null) {
            for (SValue value : formLevelAutoFill) {
                filled.add(value.getControlId());
            }
        }
        List<Control> result = new ArrayList<>();
        for (Control control : controls) {
            if (!filled.contains(control.getControlId())) {
                result.add(control);
            }
        }
        return result;
    }

    @Override
    protected void addCalculations(Control control, boolean calculateStates) {
        if (control instanceof HasDefaultValue) {
            String defaultValue = ((HasDefaultValue) control).getDefaultValue();
            if (defaultValue != null && defaultValue.trim().startsWith("=")) {
                addCalculation(control.getControlId(), null, CalculationGoal.DEFAULT_VALUE, new Formula(defaultValue));
            }
        }
    }
}
