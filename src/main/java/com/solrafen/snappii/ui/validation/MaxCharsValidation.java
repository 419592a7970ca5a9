/*
 * Fails with a localized too-long message when the value's text has more characters than the limit
 * given at construction.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.values.SValue;

public class MaxCharsValidation implements Validation {
    private final int maxChars;

    public MaxCharsValidation(int maxChars) {
        this.maxChars = maxChars;
    }

    @Override
    public ValidationResult validate(SValue value) {
        String text = value.getTextValue();
        // Null text passes, and a length equal to the limit passes; e.g. limit 5 accepts "hello"
        // and rejects "hello!".
        if (text != null && text.length() > maxChars) {
            return new ValidationResult(1, LocalizedString.from("maxCharsMessage", "The text is too long"));
        }
        return ValidationResult.OK;
    }
}
