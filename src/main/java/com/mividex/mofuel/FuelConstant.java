package com.mividex.mofuel;

/**
 * Intent extra keys shared by the fuel screens.
 */
public interface FuelConstant {

    // Intent values for scenarios
    String SHOW_STATION_DETAIL = "showStationDetail";
}
