/*
 * Applies a length and whitespace rule to the value's text and returns a localized message when it
 * fails.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * A password needs at least 6 characters with no whitespace. Empty text passes.
 */
public class PasswordValidation implements Validation {
    private static final int MIN_LENGTH = 6;

    @Override
    public ValidationResult validate(SValue value) {
        String text = value.getTextValue();
        // Passes on empty text, or when the length is at least 6 with no whitespace; e.g. "abc12"
        // fails on length and "abc 123" fails on the space.
        if (StringUtils.isEmpty(text) || (text.length() >= MIN_LENGTH && !StringUtils.containsWhitespace(text))) {
            return ValidationResult.OK;
        }
        return new ValidationResult(1, LocalizedString.from("passwordLengthMessage", "Password must be at least 6 characters"));
    }
}
