package org.quatetix.library.util;

import android.content.Context;

/**
 * Unit conversions.
 */
public class ConversionUtil {

    /**
     * @return dp in pixels of the context's display, rounded
     */
    public static int dip2px(Context context, float dp) {
        // 10dp at density 1.5 gives 15px. 0.3dp at 1.5 gives 0.45, which rounds to 0.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
