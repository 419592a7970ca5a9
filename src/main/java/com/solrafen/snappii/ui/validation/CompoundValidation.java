/*
 * Combines validations into one that runs them in the order added and stops at the first result
 * with a non-zero status. It returns OK when every one passes or none were added.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its validations in order and returns the first failure.
 */
public class CompoundValidation implements Validation {
    private final List<Validation> validations = new ArrayList<Validation>();

    public void add(Validation validation) {
        validations.add(validation);
    }

    public boolean isEmpty() {
        return validations.isEmpty();
    }

    @Override
    public ValidationResult validate(SValue value) {
        for (Validation validation : validations) {
            ValidationResult result = validation.validate(value);
            // Status 0 means success; once one fails, the later validations are not run.
            if (result.getStatus() != 0) {
                return result;
            }
        }
        return ValidationResult.OK;
    }
}
