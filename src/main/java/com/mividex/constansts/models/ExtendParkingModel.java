/*
 * Serializable holder of an end time, a license string and a session id string, exposed through
 * getters only, with no setters declared.
 */
package com.mividex.constansts.models;

import java.io.Serializable;

public class ExtendParkingModel implements Serializable {

    private long endtime;
    private String parkingLicense;
    private String parkingSessionId;

    public long getEndtime() {
        return endtime;
    }

    public String getParkingLicense() {
        return parkingLicense;
    }

    public String getParkingSessionId() {
        return parkingSessionId;
    }
}
