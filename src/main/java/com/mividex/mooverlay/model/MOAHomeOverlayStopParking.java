/*
 * Overlay list item carrying one parking session, given in the constructor and replaceable through
 * its setter. It holds no logic of its own.
 */
package com.mividex.mooverlay.model;

import com.mividex.core.api.model.ParkingSession;

/**
 * Overlay item holding a running parking session
 */
public class MOAHomeOverlayStopParking {
    private ParkingSession parkingSession;

    public MOAHomeOverlayStopParking(ParkingSession parkingSession) {
        this.parkingSession = parkingSession;
    }

    public ParkingSession getParkingSession() {
        return parkingSession;
    }

    public void setParkingSession(ParkingSession parkingSession) {
        this.parkingSession = parkingSession;
    }
}
