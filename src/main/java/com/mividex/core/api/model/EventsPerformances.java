/*
 * Describes one event performance as read from JSON, ignoring any keys it does not name: its id,
 * name, start time, location, seating sections and from/to prices. Four ReservationCost fields
 * cover the cost per ticket and per transaction, each as an amount and as a percentage.
 * maxSeatAmountPerOrder has no annotation and is held as a String. getDbContentValues returns
 * null, so this class does not write the object to the local database.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventsPerformances extends BaseEntity {
    private static final long serialVersionUID = -4014531730568675008L;

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    /**
     * Jackson fills this Date from the "startDateTime" value. The accepted text or number format
     * depends on the ObjectMapper configuration, not on this class.
     */
    @JsonProperty("startDateTime")
    private Date startDateTime;

    @JsonProperty("location")
    private PerformanceLocation location;

    /**
     * The JSON key is the plural "sections" while the field and its accessors are singular. The
     * list stays null when the key is missing.
     */
    @JsonProperty("sections")
    private List<PerformanceSection> section;

    @JsonProperty("reservationCostsPerTicket")
    private ReservationCost reservationCostsPerTicket;

    @JsonProperty("reservationCostsPerTransaction")
    private ReservationCost reservationCostPerTransaction;

    /**
     * The percentage variants add "Percentage" to the JSON key.
     * "reservationCostsPerTransactionPercentage" therefore fills
     * reservationCostPerTransactionPercentage, whose field name drops the s in Costs.
     */
    @JsonProperty("reservationCostsPerTransactionPercentage")
    private ReservationCost reservationCostPerTransactionPercentage;

    @JsonProperty("reservationCostsPerTicketPercentage")
    private ReservationCost reservationCostPerTicketPercentage;

    /**
     * Read from the JSON keys "fromPrice" and "toPrice" as two separate Price objects.
     */
    @JsonProperty("fromPrice")
    private Price fromPrice;

    @JsonProperty("toPrice")
    private Price toPrice;

    /**
     * Without an annotation, Jackson binds this under the name maxSeatAmountPerOrder through its
     * getter and setter. The seat count stays a string.
     */
    private String maxSeatAmountPerOrder;
    

    @Override
    public ContentValues getDbContentValues() {
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<PerformanceSection> getSection() {
        return section;
    }

    public void setSection(List<PerformanceSection> section) {
        this.section = section;
    }

    public PerformanceLocation getLocation() {
        return location;
    }

    public void setLocation(PerformanceLocation location) {
        this.location = location;
    }

    public ReservationCost getReservationCostsPerTicket() {
        return reservationCostsPerTicket;
    }

    public void setReservationCostsPerTicket(ReservationCost reservationCostsPerTicket) {
        this.reservationCostsPerTicket = reservationCostsPerTicket;
    }

    public ReservationCost getReservationCostPerTransaction() {
        return reservationCostPerTransaction;
    }

    public void setReservationCostPerTransaction(ReservationCost reservationCostPerTransaction) {
        this.reservationCostPerTransaction = reservationCostPerTransaction;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ReservationCost getReservationCostPerTicketPercentage() {
        return reservationCostPerTicketPercentage;
    }

    public void setReservationCostPerTicketPercentage(ReservationCost reservationCostPerTicketPercentage) {
        this.reservationCostPerTicketPercentage = reservationCostPerTicketPercentage;
    }

    public ReservationCost getReservationCostPerTransactionPercentage() {
        return reservationCostPerTransactionPercentage;
    }

    public void setReservationCostPerTransactionPercentage(ReservationCost reservationCostPerTransactionPercentage) {
        this.reservationCostPerTransactionPercentage = reservationCostPerTransactionPercentage;
    }

    public Price getFromPrice() {
        return fromPrice;
    }

    public void setFromPrice(Price fromPrice) {
        this.fromPrice = fromPrice;
    }

    public Price getToPrice() {
        return toPrice;
    }

    public void setToPrice(Price toPrice) {
        this.toPrice = toPrice;
    }

    public String getMaxSeatAmountPerOrder() {
        return maxSeatAmountPerOrder;
    }

    public void setMaxSeatAmountPerOrder(String maxSeatAmountPerOrder) {
        this.maxSeatAmountPerOrder = maxSeatAmountPerOrder;
    }
}
