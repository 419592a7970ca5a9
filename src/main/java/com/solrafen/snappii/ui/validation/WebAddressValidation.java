/*
 * Accepts a text that is empty or a comma-separated list of web addresses, where every entry must
 * match the platform web URL pattern.
 */
package com.solrafen.snappii.ui.validation;

import android.util.Patterns;

import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class WebAddressValidation extends RegexpValidation {

    public WebAddressValidation() {
        super(Patterns.WEB_URL);
    }

    @Override
    protected ValidationResult validateInternal(SValue value) {
        boolean isValid = true;
        String textValue = value.getTextValue();
        if (StringUtils.isNotEmpty(textValue)) {
            // For example, "a.com, b.org" is checked as "a.com" and then "b.org". The first entry
            // that fails ends the loop with status 1.
            String[] webAddresses = textValue.split(",");
            for (String webAddress : webAddresses) {
                isValid = validate(webAddress.trim());
                if (!isValid) {
                    break;
                }
            }
        }
        return isValid ? ValidationResult.OK : new ValidationResult(1);
    }
}
