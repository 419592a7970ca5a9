/*
 * Checks a submitted form input by input and returns the first failure found, or a form-level
 * failure when nothing was filled in. For each input that has a value, the shared empty check
 * decides whether it is blank. A blank, enabled, required input stops the scan at once. A
 * non-blank enabled input runs its own validations until one fails. When every checked input is
 * blank and none was required, the result asks for at least one field on page 0. A status-1 result
 * that has no message gets a generic format message.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class FormValidator {

    public ValidationResult validateForm(List<FormInput> formInputs, SFormValue formValue) {
        boolean hasError = false;
        ValidationResult validationResult = new ValidationResult();
        boolean allInputEmpty = true;
        boolean wasChecked = false;
        boolean requiredIsEmpty = false;
        Validation emptyValidation = ValidationsFactory.empty();

        // Inputs with no value in the form are skipped entirely, so they count neither as filled
        // nor as checked.
        for (FormInput input : formInputs) {
            SValue currentValue = formValue.getValueByControlId(input.getControlId());
            if (currentValue != null) {
                wasChecked = true;
                boolean isEnabled = currentValue.isEnabled();
                ValidationResult currentValidationResult = emptyValidation.validate(currentValue);
                // A status other than 0 from the empty check means the value is blank. A blank
                // required input that is disabled falls through both branches and leaves
                // allInputEmpty true.
                if (input.isRequired() && (currentValidationResult.getStatus() != 0) && (isEnabled)) {
                    validationResult = currentValidationResult;
                    setFieldInfo(validationResult, input);
                    requiredIsEmpty = true;
                    break;
                } else if (currentValidationResult.getStatus() == 0) {
                    allInputEmpty = false;
                    if (isEnabled) {
                        for (Validation validation : input.getValidations()) {
                            // validationResult is overwritten on every pass, so when all of an
                            // input's validations succeed it holds the last passing result, not
                            // the initial one.
                            validationResult = validation.validate(currentValue);
                            if (validationResult.getStatus() != 0) {
                                hasError = true;
                                setFieldInfo(validationResult, input);
                                break;
                            }
                        }
                        // Leaves the outer loop too, so the first failing input wins and later
                        // inputs are never checked.
                        if (hasError) break;
                    }
                }
            }
        }
        final ValidationResult result;
        // For example, two optional inputs that both have blank values give allInputEmpty true,
        // wasChecked true and requiredIsEmpty false, so this message is returned. wasChecked needs
        // at least one input with a value object.
        if (!formInputs.isEmpty() && allInputEmpty && wasChecked && !requiredIsEmpty) {
            result = new ValidationResult(1, LocalizedString.from(
                    "tableInputFieldMessage", "Please fill out at least one field"));
            result.setPage(0);
        } else {
            result = validationResult;
            if (result.getStatus() == 1 && result.getMessage() == null) {
                result.setMessage(LocalizedString.from("incorrectTypeFormatAfterSubmission",
                        "Data cannot be submitted: incorrect format type"));
            }
        }
        return result;
    }

    /**
     * Only the control id is copied onto the result, so the caller can tell which input failed.
     */
    private void setFieldInfo(ValidationResult validationResult, FormInput input) {
        validationResult.setControlId(input.getControlId());
    }
}
