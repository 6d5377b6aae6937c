/*
 * Overlay list item wrapping one fuel station, which is set in the constructor and can be replaced
 * through the setter.
 */
package com.mividex.mooverlay.model;

import com.mividex.core.api.model.FuelStation;

public class MOAHomeOverlayFuel {
    private FuelStation fuelStation;

    public MOAHomeOverlayFuel(FuelStation fuelStation) {
        this.fuelStation = fuelStation;
    }

    public FuelStation getFuelStation() {
        return fuelStation;
    }

    public void setFuelStation(FuelStation fuelStation) {
        this.fuelStation = fuelStation;
    }
}
