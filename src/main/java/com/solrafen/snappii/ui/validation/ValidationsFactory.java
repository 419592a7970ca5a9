package com.solrafen.snappii.ui.validation;

import android.util.Patterns;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class ValidationsFactory {
    private static final Pattern SNN_REGEXP = Pattern.compile("^\\d{3}-\\d{2}-\\d{4}$");
    /**
     * A single shared instance is reused by FormValidator for every input, so it must keep no
     * per-value state.
     */
    private static final Validation EMPTY = createEmptyValidation();

    public static Validation email() {
        return new EmailValidation();
    }

    public static Validation password() {
        return new PasswordValidation();
    }

    public static Validation empty() {
        return EMPTY;
    }

    /**
     * Phone and web address checks rely on Android's built-in Patterns.
     */
    public static Validation phone() {
        return new RegexpValidation(Patterns.PHONE);
    }

    public static Validation webAddress() {
        return new WebAddressValidation();
    }

    public static Validation maxNumber(BigDecimal maxNumber) {
        return new MaxNumberValidation(maxNumber);
    }

    public static Validation maxChars(int maxChars) {
        return new MaxCharsValidation(maxChars);
    }

    /**
     * Compiles on every call. An invalid regex throws PatternSyntaxException here, when the
     * validation is built.
     */
    public static Validation customRegex(String regex) {
        return new RegexpValidation(Pattern.compile(regex));
    }

    private static Validation createEmptyValidation() {
        return new EmptyValidation();
    }
}
