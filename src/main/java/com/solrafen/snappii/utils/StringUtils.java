package com.solrafen.snappii.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringUtils {

    private StringUtils() {
    }

    /** A format for the pattern that always uses "." as decimal separator and no grouping. */
    public static DecimalFormat createFormatWithDecimalSeparator(String pattern) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setDecimalSeparator('.');
        DecimalFormat format = new DecimalFormat(pattern, symbols);
        format.setGroupingUsed(false);
        return format;
    }
}
