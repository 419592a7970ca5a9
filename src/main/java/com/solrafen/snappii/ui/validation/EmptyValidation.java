package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Fails (status 1) when the value is null, flagged empty or has blank text.
 */
public class EmptyValidation implements Validation {

    @Override
    public ValidationResult validate(SValue value) {
        if (value == null || value.isEmpty() || StringUtils.isBlank(value.getTextValue())) {
            return new ValidationResult(1, LocalizedString.from("requiredFieldMessage", "Please fill in all required fields"));
        }
        return ValidationResult.OK;
    }
}
