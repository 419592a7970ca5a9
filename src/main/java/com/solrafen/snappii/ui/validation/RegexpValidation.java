/*
 * Validates the whole of a value's text against a compiled pattern, with a hook that subclasses
 * override to adjust the result.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.regex.Pattern;

/**
 * Passes an empty value, or one whose whole text matches the pattern.
 */
public class RegexpValidation implements Validation {
    private final Pattern pattern;

    public RegexpValidation(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * validate is final, so subclasses change behaviour by overriding validateInternal.
     */
    @Override
    public final ValidationResult validate(SValue value) {
        return validateInternal(value);
    }

    protected ValidationResult validateInternal(SValue value) {
        String text = value.getTextValue();
        // Empty or null text passes before the pattern is tried; otherwise a mismatch fails with
        // status 1.
        return StringUtils.isEmpty(text) || validate(text) ? ValidationResult.OK : new ValidationResult(1);
    }

    public boolean validate(String text) {
        // matches() needs the entire text to fit the pattern; e.g. "ab" fails the pattern "a".
        return pattern.matcher(text).matches();
    }
}
