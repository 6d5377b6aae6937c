/*
 * Wraps one reservation identifier string. Without JSON annotations, Jackson binds it through the
 * reservationId getter and setter. getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

public class EventPerformanceReservation extends BaseEntity {

    private static final long serialVersionUID = -8135844868814159657L;

    @Override
    public ContentValues getDbContentValues() {
        return null;
    }

    private String reservationId;

    public String getReservationId() {
        return reservationId;
    }

    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }
}
