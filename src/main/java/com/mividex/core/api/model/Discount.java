/*
 * Holds one discount as read from JSON, with each field bound to its JSON name by an annotation
 * and exposed through plain getters and setters. The amount is kept as whole cents in a long and
 * the percentage as an int, next to string codes for the offer type and the discount type. The
 * class has no local storage form, because getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Discount extends BaseEntity {

    @JsonProperty("id")
    private long id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("marketingMessage")
    private String marketingMessage;

    /**
     * Bound to "inheritedFromParent". As with every boolean field here, it stays false when the
     * JSON omits the key.
     */
    @JsonProperty("inheritedFromParent")
    private boolean inheritedFromParent;

    @JsonProperty("offerType")
    private String offerType;

    @JsonProperty("offerDiscountType")
    private String offerDiscountType;

    /**
     * Whole cents, so 250 stands for 2.50 in the currency unit, with no fractional rounding.
     */
    @JsonProperty("discountAmountInCents")
    private long discountAmountInCents;

    @JsonProperty("discountPercentage")
    private int discountPercentage;

    /**
     * The JSON key is "isActive", but the setter is setActive. The annotation on the field keeps
     * the mapping independent of the accessor names.
     */
    @JsonProperty("isActive")
    private boolean isActive;

    /**
     * Returns null, so a discount has no database row form.
     */
    @Override
    public ContentValues getDbContentValues() {
        return null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarketingMessage() {
        return marketingMessage;
    }

    public void setMarketingMessage(String marketingMessage) {
        this.marketingMessage = marketingMessage;
    }

    public boolean isInheritedFromParent() {
        return inheritedFromParent;
    }

    public void setInheritedFromParent(boolean inheritedFromParent) {
        this.inheritedFromParent = inheritedFromParent;
    }

    public String getOfferType() {
        return offerType;
    }

    public void setOfferType(String offerType) {
        this.offerType = offerType;
    }

    public String getOfferDiscountType() {
        return offerDiscountType;
    }

    public void setOfferDiscountType(String offerDiscountType) {
        this.offerDiscountType = offerDiscountType;
    }

    public long getDiscountAmountInCents() {
        return discountAmountInCents;
    }

    public void setDiscountAmountInCents(long discountAmountInCents) {
        this.discountAmountInCents = discountAmountInCents;
    }

    public int getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(int discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
}
