package com.mividex.ui.utils;

import android.os.Build;

public final class Compatibility {

    private Compatibility() {

    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Check for the required API level
     *
     * @param apiLevel the required API to check for compatibility
     * @return true if compatible with the given Api level, otherwise false
     */
    public static boolean isCompatible(int apiLevel) {
        // True on the given level and every later one; on API 21, isCompatible(19) is true.
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
