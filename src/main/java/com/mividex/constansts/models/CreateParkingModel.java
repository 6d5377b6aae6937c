/*
 * Serializable holder of an end time and a latitude/longitude pair, exposed through getters only;
 * the class declares no setters.
 */
package com.mividex.constansts.models;

import java.io.Serializable;

public class CreateParkingModel implements Serializable {

    private long endtime;
    private double latitude;
    private double longitude;

    public long getEndtime() {
        return endtime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
