package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;

/**
 * The plain form button: opens the button's own form on top of the current one. The new form's
 * value is a child of the value of the form the button sits on.
 */
public class SFormButtonClick implements Executor {
    private final String controlId;
    private final SFormValue parentFormValue;

    public SFormButtonClick(String controlId, SFormValue parentFormValue) {
        this.controlId = controlId;
        this.parentFormValue = parentFormValue;
    }

    @Override
    public void execute() {
        Control control = SnappiiApplication.getConfig().getControlById(controlId);
        // A button without pages of its own has no form to open.
        if (control == null || ((control.getPages() == null || control.getPages().isEmpty())
                && !control.isControlContainer())) {
            return;
        }
        SFormValue formValue = new SFormValue(controlId);
        if (parentFormValue != null) {
            formValue.setParentValue(parentFormValue);
            formValue.setParentControlId(parentFormValue.getControlId());
        }
        // A table selection filtered by values of the form takes them from the form it opens from.
        if (control instanceof TableSelectionControl && parentFormValue != null) {
            HashMap<String, SValue> values = new HashMap<>();
            for (String variable : ((TableSelectionControl) control).getFilterVariables()) {
                values.put(variable, parentFormValue.getValueByControlId(variable));
            }
            ((TableSelectionControl) control).setFilterValues(values, null);
        }
        // A table selection opens its list of rows for the rows picked there.
        SnappiiApplication.getFormManager().pushFormForResult(formValue, control instanceof TableSelectionControl
                ? FormManager.NavigationAction.ENTER_TABLE_SELECTION : null, null);
    }
}
