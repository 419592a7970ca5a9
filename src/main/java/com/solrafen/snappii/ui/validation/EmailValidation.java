/*
 * Checks a value's text against Android's e-mail address pattern, passing empty text as its parent
 * does.
 */
package com.solrafen.snappii.ui.validation;

import android.util.Patterns;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.values.SValue;

public class EmailValidation extends RegexpValidation {

    public EmailValidation() {
        super(Patterns.EMAIL_ADDRESS);
    }

    @Override
    protected ValidationResult validateInternal(SValue value) {
        ValidationResult result = super.validateInternal(value);
        // Any failure gets the localized incorrect-email message, replacing whatever message the
        // parent's result carried.
        if (result.getStatus() != 0) {
            result.setMessage(LocalizedString.from("incorrectEmailMessage", "Incorrect e-mail address"));
        }
        return result;
    }
}
