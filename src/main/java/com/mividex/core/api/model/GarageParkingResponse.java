/*
 * Holds one garage parking result as Jackson reads it from JSON, with a nested location object.
 * Two timestamps go through UnixTimestampDeserializer to become Date values, and the JSON key
 * "class" is stored in tariffCategory because class cannot be a Java field name. The remaining
 * members are getters and setters with no checks, and no database values are provided.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.mividex.core.api.network.parser.UnixTimestampDeserializer;

import java.util.Date;

public class GarageParkingResponse extends BaseEntity {

    private static final long serialVersionUID = 4812634292232441792L;

    @JsonProperty("operator")
    private String operator;

    @JsonProperty("type")
    private String type;

    @JsonProperty("subType")
    private String subType;

    /**
     * Renaming this field leaves the JSON key unchanged, since binding follows the annotation
     * value.
     */
    @JsonProperty("class")
    private String tariffCategory;

    @JsonProperty("entryFacility")
    private String entryFacility;

    @JsonProperty("presentInFacility")
    private String presentInFacility;

    /**
     * Converted by UnixTimestampDeserializer instead of Jackson's default Date handling, so the
     * time unit and null handling are the ones that deserializer defines.
     */
    @JsonProperty("tariffTime")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date tariffTime;

    /**
     * Uses the same conversion as tariffTime; a missing key leaves the field null.
     */
    @JsonProperty("entryTime")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date entryTime;

    @JsonProperty("cell")
    private String cell;

    @JsonProperty("device")
    private String device;

    /**
     * Primitive int fields default to 0 when their keys are absent, so 0 also stands for a value
     * that was not sent.
     */
    @JsonProperty("countOfPayments")
    private int countOfPayments;

    @JsonProperty("epan")
    private String epan;

    /**
     * Amount and duration are plain ints with no unit stated or conversion applied in this class.
     */
    @JsonProperty("amount")
    private int amount;

    @JsonProperty("duration")
    private int duration;

    @JsonProperty("orderId")
    private String orderId;

    /**
     * Order id and status id are kept as strings, so no numeric parsing or validation happens
     * here.
     */
    @JsonProperty("orderStatusId")
    private String orderStatusId;

    /**
     * Nested object that stays null when the JSON has no "location" key.
     */
    @JsonProperty("location")
    private GarageParkingLocation location;

    /**
     * Returns null, so this response cannot supply a database row through BaseEntity.
     */
    @Override
    public ContentValues getDbContentValues() {
        return null;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getTariffCategory() {
        return tariffCategory;
    }

    public void setTariffCategory(String tariffCategory) {
        this.tariffCategory = tariffCategory;
    }

    public String getEntryFacility() {
        return entryFacility;
    }

    public void setEntryFacility(String entryFacility) {
        this.entryFacility = entryFacility;
    }

    public String getPresentInFacility() {
        return presentInFacility;
    }

    public void setPresentInFacility(String presentInFacility) {
        this.presentInFacility = presentInFacility;
    }

    public Date getTariffTime() {
        return tariffTime;
    }

    public void setTariffTime(Date tariffTime) {
        this.tariffTime = tariffTime;
    }

    public Date getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(Date entryTime) {
        this.entryTime = entryTime;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getCountOfPayments() {
        return countOfPayments;
    }

    public void setCountOfPayments(int countOfPayments) {
        this.countOfPayments = countOfPayments;
    }

    public String getEpan() {
        return epan;
    }

    public void setEpan(String epan) {
        this.epan = epan;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderStatusId() {
        return orderStatusId;
    }

    public void setOrderStatusId(String orderStatusId) {
        this.orderStatusId = orderStatusId;
    }

    public GarageParkingLocation getLocation() {
        return location;
    }

    public void setLocation(GarageParkingLocation location) {
        this.location = location;
    }
}
