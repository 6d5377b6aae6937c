/*
 * Serializable, setter-only holder of an address, a GPS flag, coordinates and raw map image bytes.
 */
package com.mividex.constansts.models;

import java.io.Serializable;

public class LocationModel implements Serializable {

    private String address;
    private boolean gpsLocation;
    private double latitude;
    private double longitude;
    private byte[] imageMap;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setGpsLocation(boolean gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setImageMap(byte[] imageMap) {
        // Stores the caller's array reference without copying, so later changes to that array are
        // seen through this object.
        this.imageMap = imageMap;
    }
}
