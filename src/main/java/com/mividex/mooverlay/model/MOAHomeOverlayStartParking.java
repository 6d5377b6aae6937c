/*
 * Overlay list item built from a nearby location. Parking info and the notLoaded flag are filled
 * in afterwards through setters.
 */
package com.mividex.mooverlay.model;

import com.mividex.core.api.model.NearbyLocation;
import com.mividex.core.api.model.ParkingInfo;

/**
 * Overlay item holding a nearby parking location
 */
public class MOAHomeOverlayStartParking {
    private NearbyLocation nearbyLocation;
    /**
     * Null until setParkingInfo is called, because the constructor only takes the location.
     */
    private ParkingInfo parkingInfo;
    /**
     * False by default, as with any Java boolean field.
     */
    private boolean notLoaded;

    public MOAHomeOverlayStartParking(NearbyLocation nearbyLocation) {
        this.nearbyLocation = nearbyLocation;
    }

    public NearbyLocation getNearbyLocation() {
        return nearbyLocation;
    }

    public void setNearbyLocation(NearbyLocation nearbyLocation) {
        this.nearbyLocation = nearbyLocation;
    }

    public ParkingInfo getParkingInfo() {
        return parkingInfo;
    }

    public void setParkingInfo(ParkingInfo parkingInfo) {
        this.parkingInfo = parkingInfo;
    }

    public boolean isNotLoaded() {
        return notLoaded;
    }

    public void setNotLoaded(boolean notLoaded) {
        this.notLoaded = notLoaded;
    }
}
