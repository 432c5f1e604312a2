/*
 * Formats doubles with a separator style and digit count taken from an extension's parameters, and
 * turns loosely written number strings into parseable ones. formatNumberString runs
 * normalizeNumber, then Double.parseDouble, then formatNumber. parseDoubleOrNull runs the same
 * first two steps without formatting. All methods are static and share no state.
 */
package com.eldebex.smsparser3.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class NumberFormatter {

    /**
     * DECIMAL_FORMAT defaults to type 1 and DIGITS_COUNT to 2. Both are parsed with
     * Integer.valueOf, so a non-numeric parameter throws NumberFormatException to the caller. Only
     * types 1 to 6 build a format; any other type leaves decimalFormat null, and the final format
     * call throws.
     */
    public static String formatNumber(Double value, Extension extension) {
        // Starts from the default locale's symbols. Each case overrides the decimal separator and,
        // for the grouped types 3 to 6, the grouping separator. Types 1 and 2 use an ungrouped
        // pattern, so their grouping symbol is never printed.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        DecimalFormat decimalFormat = null;
        Parameter decimalFormatParam = extension == null ? null : extension.getParameter(ParameterKey.DECIMAL_FORMAT);
        Parameter digitsCountParam = extension == null ? null : extension.getParameter(ParameterKey.DIGITS_COUNT);
        int digitsCount;
        int decimalFormatType = decimalFormatParam != null ? Integer.valueOf(decimalFormatParam.value) : 1;
        if (digitsCountParam != null) {
            digitsCount = Integer.valueOf(digitsCountParam.value);
        } else {
            digitsCount = 2;
        }
        switch (decimalFormatType) {
            case 1: // 1234.56
                otherSymbols.setDecimalSeparator('.');
                decimalFormat = new DecimalFormat(buildPattern(false, digitsCount), otherSymbols);
                break;
            case 2: // 1234,56
                otherSymbols.setDecimalSeparator(',');
                decimalFormat = new DecimalFormat(buildPattern(false, digitsCount), otherSymbols);
                break;
            case 3: // 1 234.56
                otherSymbols.setDecimalSeparator('.');
                otherSymbols.setGroupingSeparator(' ');
                decimalFormat = new DecimalFormat(buildPattern(true, digitsCount), otherSymbols);
                break;
            case 4: // 1 234,56
                otherSymbols.setDecimalSeparator(',');
                otherSymbols.setGroupingSeparator(' ');
                decimalFormat = new DecimalFormat(buildPattern(true, digitsCount), otherSymbols);
                break;
            case 5: // 1.234,56
                otherSymbols.setDecimalSeparator(',');
                otherSymbols.setGroupingSeparator('.');
                decimalFormat = new DecimalFormat(buildPattern(true, digitsCount), otherSymbols);
                break;
            case 6: // 1,234.56
                otherSymbols.setDecimalSeparator('.');
                otherSymbols.setGroupingSeparator(',');
                decimalFormat = new DecimalFormat(buildPattern(true, digitsCount), otherSymbols);
                break;
        }

        // Rounds HALF_UP to digitsCount before formatting, because DecimalFormat alone would use
        // HALF_EVEN. new BigDecimal(double) keeps the exact binary value, so 2.675, stored as
        // slightly less, becomes 2.67. For example, 1234.5 with type 5 and 2 digits gives
        // "1.234,50". A null value throws on unboxing.
        return decimalFormat.format(new BigDecimal(value).setScale(digitsCount, RoundingMode.HALF_UP).doubleValue());
    }

    /**
     * With grouping and 3 digits the pattern is "#,##0.000". With 0 digits it is "#,##0" with no
     * decimal point, so whole numbers print without a fraction.
     */
    private static String buildPattern(boolean useSeparator, int digitsCount) {
        StringBuilder builder;
        if (useSeparator) {
            builder = new StringBuilder("#,##0");
        } else {
            builder = new StringBuilder("###0");
        }
        if (digitsCount > 0) {
            builder.append(".");
        }
        for (int i = 0; i < digitsCount; i++) {
            builder.append("0");
        }
        return builder.toString();
    }

    /**
     * Null or empty input returns 0.0, not null. Only text that still fails to parse after
     * normalizeNumber returns null.
     */
    public static Double parseDoubleOrNull(String number) {
        Double value = 0.0;
        if (number != null && !number.isEmpty()) {
            try {
                value = Double.parseDouble(normalizeNumber(number));
            } catch (NumberFormatException e) {
                ThrowableExtension.printStackTrace(e);
                return null;
            }
        }
        return value;
    }

    /**
     * Unparseable text is returned unchanged rather than formatted. Null or empty input is
     * formatted as 0.
     */
    public static String formatNumberString(String number, Extension extension) {
        Double value = 0.0;
        if (number != null && !number.isEmpty()) {
            try {
                value = Double.parseDouble(normalizeNumber(number));
            } catch (NumberFormatException e) {
                ThrowableExtension.printStackTrace(e);
                return number;
            }
        }
        return formatNumber(value, extension);
    }

    /**
     * Spaces are removed first so grouping spaces are not taken as separators. Scanning from the
     * right, the last character that is neither a digit nor '-' becomes '.', and every earlier one
     * becomes a space that is removed afterwards. For example, "1.234,56" becomes "1234.56".
     * "1,234" becomes "1.234", so a grouped integer with no fraction is read as a decimal.
     */
    public static String normalizeNumber(String number) {
        String newNumber = number.trim();
        newNumber = newNumber.replace(" ", "");
        boolean separatorSet = false;
        for (int i = newNumber.length() - 1; i >= 0; i--) {
            char chr = newNumber.charAt(i);
            if (!Character.isDigit(chr) && chr != '-') {
                if (separatorSet) {
                    StringBuilder builder = new StringBuilder(newNumber);
                    builder.setCharAt(i, ' ');
                    newNumber = builder.toString();
                } else {
                    StringBuilder builder = new StringBuilder(newNumber);
                    builder.setCharAt(i, '.');
                    newNumber = builder.toString();
                    separatorSet = true;
                }
            }
        }
        // remove all spaces
        newNumber = newNumber.replace(" ", "");
        // If the string starts with a separator, add 0
        if (newNumber.startsWith(".")) {
            newNumber = "0" + newNumber;
        }
        return newNumber;
    }
}
