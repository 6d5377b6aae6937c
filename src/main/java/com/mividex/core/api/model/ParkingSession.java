/*
 * Mutable holder of a parking session's identity, location, plate, start and end times, two
 * prices, status and refund flag. It is read from JSON with unknown keys skipped, and every field
 * except delayedRefund also has a setter, so the object can be filled or changed after parsing.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * A parking session or a price quote for one. id "0" means no running session; pointId is the
 * zone ("0" when none); address is "street, city".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkingSession implements Serializable {

	private static final long serialVersionUID = -1527676628496998728L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("message")
	private String message;

	@JsonProperty("address")
	private String address;

	@JsonProperty("pointId")
	private String pointId;

	@JsonProperty("licensePlate")
	private String licensePlate;

	/**
	 * The getters return these Date instances themselves, so changing a returned Date changes the
	 * session.
	 */
	@JsonProperty("startTime")
	private Date startTime;

	@JsonProperty("endTime")
	private Date endTime;

	/**
	 * price and transactionPrice are separate Price objects from JSON; nothing here derives one
	 * from the other.
	 */
	@JsonProperty("price")
	private Price price;

	@JsonProperty("transactionPrice")
	private Price transactionPrice;

	/**
	 * Free text from the server; no value is checked here.
	 */
	@JsonProperty("status")
	private String status;

	/**
	 * Boxed Boolean: null when the key is absent, which differs from false, so unbox only after a
	 * null check.
	 */
	@JsonProperty("delayedRefund")
	private Boolean delayedRefund;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public String getLicensePlate() {
		return licensePlate;
	}

	public void setLicensePlate(String licensePlate) {
		this.licensePlate = licensePlate;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public Price getTransactionPrice() {
		return transactionPrice;
	}

	public void setTransactionPrice(Price transactionPrice) {
		this.transactionPrice = transactionPrice;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Boolean getDelayedRefund() {
		return delayedRefund;
	}
}
