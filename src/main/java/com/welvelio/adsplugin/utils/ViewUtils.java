/*
 * Converts dp to pixels with the system display density.
 */
package com.welvelio.adsplugin.utils;

import android.content.res.Resources;

public class ViewUtils {
    public static int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.625 is 26.25, plus
        // 0.5 is 26.75, giving 26.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
