package com.mividex.core.helpers;

import android.content.Context;
import android.util.TypedValue;

/**
 * Helper for view measurements.
 */
public class ViewHelper {

    /**
     * Converts density-independent pixels to pixels for the screen of the given context.
     */
    public static int getDp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
