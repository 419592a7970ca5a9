/*
 * Builds Validation objects, each a fresh instance except the shared empty check. forInput turns a
 * text input's data type and maximum into a list of at most two rules: a format rule chosen by
 * type, then a size limit. Phone and custom-regex rules are both regex validations. Web addresses
 * use a subclass that accepts comma-separated lists.
 */
package com.solrafen.snappii.ui.validation;

import android.util.Patterns;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.TextInput;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ValidationsFactory {
    private static final Pattern SNN_REGEXP = Pattern.compile("^\\d{3}-\\d{2}-\\d{4}$");
    /**
     * Created once when the class loads, so every caller of empty() shares this single instance.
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

    public static Validation customRegex(String regex) {
        // Pattern.compile throws PatternSyntaxException when the regex is malformed, so a bad
        // custom pattern fails here when the rules are built.
        return new RegexpValidation(Pattern.compile(regex));
    }

    private static Validation createEmptyValidation() {
        return new EmptyValidation();
    }

    /**
     * The rules a text input's value must meet at submit, by its data type and maximum.
     */
    public static List<Validation> forInput(TextInput input) {
        List<Validation> result = new ArrayList<>();
        DataType dataType = input.getDataType();
        if (dataType == DataType.WEB_SITE) {
            result.add(webAddress());
        } else if (dataType == DataType.PHONE) {
            result.add(phone());
        } else if (dataType == DataType.EMAIL) {
            result.add(email());
        } else if (dataType == DataType.PASSWORD) {
            result.add(password());
        } else if (dataType == DataType.CUSTOM && input.getInstructions() != null
                && StringUtils.isNotEmpty(input.getInstructions().getValidationRegex())) {
            result.add(customRegex(input.getInstructions().getValidationRegex()));
        }
        // A maximum of 0 means no limit. For example, a maximum of 50 becomes maxNumber(50) on a
        // NUMBER or CURRENCY input and maxChars(50) on any other type.
        if (input.getMaxValue() != 0) {
            result.add(dataType == DataType.NUMBER || dataType == DataType.CURRENCY
                    ? maxNumber(BigDecimal.valueOf(input.getMaxValue())) : maxChars(input.getMaxValue()));
        }
        return result;
    }
}
