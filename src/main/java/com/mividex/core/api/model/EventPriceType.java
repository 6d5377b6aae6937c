/*
 * Pairs a list of DiscountType entries, read from the JSON key "priceTypeList", with a
 * discountCode string. Unlike the other models here it extends nothing, so it has no
 * getDbContentValues.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EventPriceType {
    private static final long serialVersionUID = -6457035532772179171L;

    @JsonProperty("priceTypeList")
    private List<DiscountType> priceTypeList;

    @JsonProperty("discountCode")
    private String discountCode;

    public List<DiscountType> getPriceTypeList() {
        return priceTypeList;
    }

    public void setPriceTypeList(List<DiscountType> priceTypeList) {
        this.priceTypeList = priceTypeList;
    }

    public String getDiscountCode() {
        return discountCode;
    }

    public void setDiscountCode(String discountCode) {
        this.discountCode = discountCode;
    }
}
