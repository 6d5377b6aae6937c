/*
 * Two location choices, current and home, each tied to a fixed integer code, 0 and 1.
 */
package com.mividex.ui.ta;

public enum TASwitchContent {
    CURRENTLOCATION(0), HOMELOCATION(1);

    private int code;

    private TASwitchContent(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
