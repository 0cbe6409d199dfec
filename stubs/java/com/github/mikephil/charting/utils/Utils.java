// Stand-in for MPAndroidChart: number formatting for chart labels.
package com.github.mikephil.charting.utils;

import java.util.Locale;

public class Utils {
    /** The number with digitCount decimals, its thousands grouped with ',' when asked. */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        return String.format(Locale.US, (separateThousands ? "%,." : "%.") + digitCount + "f", number);
    }
}
