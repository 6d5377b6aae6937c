/*
 * Represents a past order that moves both ways between JSON and a local database row. Jackson
 * fills it from JSON keys, while the Cursor constructor copies the current row into ContentValues
 * and then into fields. getDbContentValues writes the same eight column names back, so a stored
 * row reads back into an equal object. orderStatus is read from JSON but is never written to or
 * read from the database, and equals, hashCode and toString ignore it.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HistoricalOrder extends BaseEntity {
    private static final long serialVersionUID = -2613520877983735439L;

    @JsonProperty("deliveryTime")
    private String deliveryTime;

    @JsonProperty("id")
    private String id;

    @JsonProperty("merchantId")
    private String merchantId;

    @JsonProperty("merchantLocation")
    private String merchantLocation;

    @JsonProperty("merchantTypeId")
    private String merchantTypeId;

    @JsonProperty("orderLocation")
    private String orderLocation;

    @JsonProperty("orderTime")
    private String orderTime;

    @JsonProperty("parkingZone")
    private String parkingZone;

    @JsonProperty("orderStatus")
    private String orderStatus;

    /**
     * The cursor must already be positioned on a row, since only the current row is copied; fields
     * whose columns are missing or null stay null.
     */
    public HistoricalOrder(Cursor c) {
        getHistoricalOrderItemFromCursor(c);
    }

    /**
     * Covers the same eight fields as equals and leaves out orderStatus, so equal objects share a
     * hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((merchantId == null) ? 0 : merchantId.hashCode());
        result = prime * result + ((merchantTypeId == null) ? 0 : merchantTypeId.hashCode());
        result = prime * result + ((merchantLocation == null) ? 0 : merchantLocation.hashCode());
        result = prime * result + ((orderTime == null) ? 0 : orderTime.hashCode());
        result = prime * result + ((orderLocation == null) ? 0 : orderLocation.hashCode());
        result = prime * result + ((deliveryTime == null) ? 0 : deliveryTime.hashCode());
        result = prime * result + ((parkingZone != null) ? parkingZone.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Joins the fields with no separator and renders null fields as "null", so different
        // splits can give the same text: id "ab" with merchantId "c" matches id "a" with
        // merchantId "bc" when the rest agree.
        return id + merchantId + merchantTypeId + merchantLocation + orderTime + orderLocation + deliveryTime + parkingZone;
    }

    /**
     * No-argument constructor that leaves every field null, letting Jackson create an instance
     * before setting fields.
     */
    public HistoricalOrder() {
    }

    @Override
    public ContentValues getDbContentValues() {
        // These keys must match the column names read back in createFromContentValue; null fields
        // are stored as null values.
        ContentValues args = new ContentValues();
        args.put("id", id);
        args.put("merchantId", merchantId);
        args.put("merchantTypeId", merchantTypeId);
        args.put("merchantLocation", merchantLocation);
        args.put("orderTime", orderTime);
        args.put("orderLocation", orderLocation);
        args.put("deliveryTime", deliveryTime);
        args.put("parkingZone", parkingZone);
        return args;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantTypeId() {
        return merchantTypeId;
    }

    public void setMerchantTypeId(String merchantTypeId) {
        this.merchantTypeId = merchantTypeId;
    }

    public String getMerchantLocation() {
        return merchantLocation;
    }

    public void setMerchantLocation(String merchantLocation) {
        this.merchantLocation = merchantLocation;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getOrderLocation() {
        return orderLocation;
    }

    public void setOrderLocation(String orderLocation) {
        this.orderLocation = orderLocation;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getParkingZone() {
        return parkingZone;
    }

    public void setParkingZone(String parkingZone) {
        this.parkingZone = parkingZone;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    /**
     * Only non-null values overwrite a field, so a missing key or SQL NULL leaves the field at its
     * current value; getAsString turns a non-string value such as an integer into its string form.
     */
    private void createFromContentValue(ContentValues args) {

        String tempString = args.getAsString("id");
        if (tempString != null) id = tempString;

        tempString = args.getAsString("merchantId");
        if (tempString != null) merchantId = tempString;

        tempString = args.getAsString("merchantTypeId");
        if (tempString != null) merchantTypeId = tempString;

        tempString = args.getAsString("merchantLocation");
        if (tempString != null) merchantLocation = tempString;

        tempString = args.getAsString("orderTime");
        if (tempString != null) orderTime = tempString;

        tempString = args.getAsString("orderLocation");
        if (tempString != null) orderLocation = tempString;

        tempString = args.getAsString("deliveryTime");
        if (tempString != null) deliveryTime = tempString;

        tempString = args.getAsString("parkingZone");
        if (tempString != null) parkingZone = tempString;
    }

    /**
     * Fill this object's values from the current row of a Db Cursor
     *
     * @param c Database cursor
     */
    private void getHistoricalOrderItemFromCursor(Cursor c) {
        // Get all values of the row in a ContentValues object
        ContentValues args = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, args);
        // cursorRowToContentValues keys each value by column name, so the keys read in
        // createFromContentValue must equal the database column names.
        createFromContentValue(args);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null and, unlike getClass, lets a subclass instance equal a
        // HistoricalOrder that has the same eight fields.
        if (!(o instanceof HistoricalOrder)) return false;
        HistoricalOrder order = (HistoricalOrder) o;
        // Compares through the other object's getters, field by field with null-safe checks;
        // orderStatus plays no part.
        return (id == null ? order.getId() == null : id.equals(order.getId())) &&
                (merchantId == null ? order.getMerchantId() == null : merchantId.equals(order.getMerchantId())) &&
                (merchantTypeId == null ? order.getMerchantTypeId() == null : merchantTypeId.equals(order.getMerchantTypeId())) &&
                (merchantLocation == null ? order.getMerchantLocation() == null : merchantLocation.equals(order.getMerchantLocation())) &&
                (orderTime == null ? order.getOrderTime() == null : orderTime.equals(order.getOrderTime())) &&
                (orderLocation == null ? order.getOrderLocation() == null : orderLocation.equals(order.getOrderLocation())) &&
                (deliveryTime == null ? order.getDeliveryTime() == null : deliveryTime.equals(order.getDeliveryTime())) &&
                (parkingZone == null ? order.getParkingZone() == null : parkingZone.equals(order.getParkingZone()));
    }
}
