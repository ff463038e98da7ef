/*
 * Hands out three shared number formats, each built on first use and reused after that. All use US
 * symbols and no grouping, so output has a '.' decimal point and no thousands separators.
 */
package se.wellerel.workout.lite;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class can be used to get a common number format
 */
public class ConvertUtils {

    private static NumberFormat intFormatter;
    private static NumberFormat fracFormatter;
    private static NumberFormat twoFracFormatter;

    /**
     * Pads to at least two digits and drops the fraction, e.g. 5 becomes "05" and 7.6 rounds to
     * "08".
     */
    static NumberFormat getTwoIntFormatter() {
        if (intFormatter == null) {
            intFormatter = NumberFormat.getNumberInstance(Locale.US);
            intFormatter.setGroupingUsed(false);
            intFormatter.setMinimumIntegerDigits(2);
            intFormatter.setMaximumFractionDigits(0);
        }
        return intFormatter;
    }

    /**
     * Always shows exactly one decimal, e.g. 3 becomes "3.0" and 3.14 becomes "3.1".
     */
    static NumberFormat getOneFractionFormatter() {
        if (fracFormatter == null) {
            fracFormatter = NumberFormat.getNumberInstance(Locale.US);
            fracFormatter.setGroupingUsed(false);
            fracFormatter.setMinimumFractionDigits(1);
            fracFormatter.setMaximumFractionDigits(1);
        }
        return fracFormatter;
    }

    /**
     * Always shows exactly two decimals, e.g. 2 becomes "2.00" and 1.234 becomes "1.23".
     */
    static NumberFormat getTwoFractionFormatter() {
        if (twoFracFormatter == null) {
            twoFracFormatter = NumberFormat.getNumberInstance(Locale.US);
            twoFracFormatter.setGroupingUsed(false);
            twoFracFormatter.setMinimumFractionDigits(2);
            twoFracFormatter.setMaximumFractionDigits(2);
        }
        return twoFracFormatter;
    }
}
