/*
 * Compares the value's text, read as a BigDecimal, against a maximum fixed at construction, after
 * removing spaces, commas and a few currency signs.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;

/**
 * Fails when the text is not a number or is greater than the maximum. Empty text passes.
 */
public class MaxNumberValidation implements Validation {
    private final BigDecimal maxNumber;

    public MaxNumberValidation(BigDecimal maxNumber) {
        this.maxNumber = maxNumber;
    }

    @Override
    public ValidationResult validate(SValue value) {
        String text = value.getTextValue();
        if (StringUtils.isBlank(text)) {
            return ValidationResult.OK;
        }
        try {
            // Cleaning first lets formatted input compare; e.g. "$1,250" becomes 1250, which fails
            // against a maximum of 1000. A value equal to the maximum passes.
            if (new BigDecimal(text.trim().replaceAll("[\\s,$€£]", "")).compareTo(maxNumber) > 0) {
                return new ValidationResult(1, LocalizedString.from("maxNumberMessage", "The number is too big"));
            }
        } catch (NumberFormatException e) {
            // Text that is still not a number fails with status 1 through the one-argument result,
            // not with the too-big message.
            return new ValidationResult(1);
        }
        return ValidationResult.OK;
    }
}
