package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Fails (status 1) when the value is null or flagged empty, or is a plain text value with blank
 * text (other kinds keep their content outside the text and set the flag themselves).
 */
public class EmptyValidation implements Validation {

    @Override
    public ValidationResult validate(SValue value) {
        if (value == null || value.isEmpty()
                || (value.getClass() == SValue.class && StringUtils.isBlank(value.getTextValue()))) {
            return new ValidationResult(1, LocalizedString.from("requiredFieldMessage", "Please fill in all required fields"));
        }
        return ValidationResult.OK;
    }
}
