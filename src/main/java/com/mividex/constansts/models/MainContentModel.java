/*
 * Serializable, setter-only pairing of a plate string with a LocationModel, which is itself
 * Serializable, so both serialize together.
 */
package com.mividex.constansts.models;

import java.io.Serializable;

public class MainContentModel implements Serializable {

    private String plate;
    private LocationModel location;

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setLocation(LocationModel location) {
        this.location = location;
    }
}
