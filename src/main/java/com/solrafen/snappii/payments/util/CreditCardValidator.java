package com.solrafen.snappii.payments.util;

import java.util.regex.Pattern;

/**
 * Tells a card's brand from its number. A number that fails the Luhn check has no brand.
 */
public class CreditCardValidator {
    private static final String[][] BRANDS = {
            {"Visa", "^4\\d{12}(\\d{3}){0,2}$"},
            {"MasterCard", "^(5[1-5]\\d{2}|222[1-9]|22[3-9]\\d|2[3-6]\\d{2}|27[01]\\d|2720)\\d{12}$"},
            {"American Express", "^3[47]\\d{13}$"},
            {"Discover", "^(6011|65\\d{2}|64[4-9]\\d)\\d{12}$"},
            {"Diners Club", "^3(0[0-5]|[68]\\d)\\d{11}$"},
            {"JCB", "^35(2[89]|[3-8]\\d)\\d{12}$"},
    };

    /**
     * The brand name, or null when the number is not a valid card number.
     */
    public String getType(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replaceAll("[\\s-]", "");
        if (!luhn(digits)) {
            return null;
        }
        for (String[] brand : BRANDS) {
            if (Pattern.matches(brand[1], digits)) {
                return brand[0];
            }
        }
        return null;
    }

    private static boolean luhn(String digits) {
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
