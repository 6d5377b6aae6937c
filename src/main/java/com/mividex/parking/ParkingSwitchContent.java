/*
 * Lists the two parking input choices, GPS or zone code, with integer codes.
 */
package com.mividex.parking;

public enum ParkingSwitchContent {
    USEGPS(0),
    USEZONECODE(1);

    private int code;

    ParkingSwitchContent(int c) {
        code = c;
    }
    public int getCode() {
        return code;
    }
}
