/*
 * Holds the price breakdown of an event order as read from JSON, ignoring any keys it does not
 * name. The ticket count is a String. Each money figure (total, per-ticket, original per-ticket,
 * reservation costs per ticket and per transaction, and the discount) is a separate
 * DiscountAmount. getDbContentValues returns null, so this class does not turn the data into a
 * database row.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscountEvent extends BaseEntity {
    private static final long serialVersionUID = -4014531730568675008L;

    /**
     * Bound to the JSON key "nrOfTickets". The value stays a string, so callers must parse it
     * before doing any arithmetic.
     */
    @JsonProperty("nrOfTickets")
    private String noOfTicket;

    @JsonProperty("totalAmount")
    private DiscountAmount totalAmount;

    @JsonProperty("ticketAmount")
    private DiscountAmount ticketAmount;

    @JsonProperty("originalTicketAmount")
    private DiscountAmount originalTicketAmount;

    @JsonProperty("reservationCostsPerTicket")
    private DiscountAmount reservationCostsPerTicket;

    /**
     * The JSON key uses "Costs" while the field and its accessors use the singular
     * reservationCostPerTransaction, so a rename must keep the annotation value unchanged.
     */
    @JsonProperty("reservationCostsPerTransaction")
    private DiscountAmount reservationCostPerTransaction;

    /**
     * Read from the JSON key "discount" as a DiscountAmount, the same type as the other money
     * fields.
     */
    @JsonProperty("discount")
    private DiscountAmount discount;
    

    @Override
    public ContentValues getDbContentValues() {
        return null;
    }

    public String getNoOfTicket() {
        return noOfTicket;
    }

    public void setNoOfTicket(String noOfTicket) {
        this.noOfTicket = noOfTicket;
    }

    public DiscountAmount getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(DiscountAmount totalAmount) {
        this.totalAmount = totalAmount;
    }

    public DiscountAmount getTicketAmount() {
        return ticketAmount;
    }

    public DiscountAmount getOriginalTicketAmount() {
        return originalTicketAmount;
    }

    public void setOriginalTicketAmount(DiscountAmount originalTicketAmount) {
        this.originalTicketAmount = originalTicketAmount;
    }

    public void setTicketAmount(DiscountAmount ticketAmount) {
        this.ticketAmount = ticketAmount;
    }

    public DiscountAmount getReservationCostsPerTicket() {
        return reservationCostsPerTicket;
    }

    public void setReservationCostsPerTicket(DiscountAmount reservationCostsPerTicket) {
        this.reservationCostsPerTicket = reservationCostsPerTicket;
    }

    public DiscountAmount getReservationCostPerTransaction() {
        return reservationCostPerTransaction;
    }

    public void setReservationCostPerTransaction(DiscountAmount reservationCostPerTransaction) {
        this.reservationCostPerTransaction = reservationCostPerTransaction;
    }

    public DiscountAmount getDiscount() {
        return discount;
    }

    public void setDiscount(DiscountAmount discount) {
        this.discount = discount;
    }
}
