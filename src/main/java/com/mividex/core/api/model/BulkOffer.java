/*
 * Offer variant with two quantities read from JSON: "paidqty" maps to paidQuantity and "getqty"
 * maps to getQuantity. getGetQuantity is the accessor for the second one.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BulkOffer extends Offer {

    private static final long serialVersionUID = 373479164903417040L;

    public int getPaidQuantity() {
        return paidQuantity;
    }

    public void setPaidQuantity(int paidQuantity) {
        this.paidQuantity = paidQuantity;
    }

    public int getGetQuantity() {
        return getQuantity;
    }

    public void setGetQuantity(int getQuantity) {
        this.getQuantity = getQuantity;
    }

    @JsonProperty("paidqty")
    private int paidQuantity;

    @JsonProperty("getqty")
    private int getQuantity;
}
