/*
 * Carries one fuel order as Jackson reads it from JSON, mapping each key to the field named in its
 * annotation, with nested station, pump and product objects. It implements Serializable directly
 * rather than extending BaseEntity, so it has no database mapping. Its getters and setters move
 * values in and out with no checks or derived values, so any agreement between the amount, price
 * and discount fields comes from the JSON source.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class FuelOrder implements Serializable {
	/**
	 * Fixed serialization id; changing it stops previously serialized instances from
	 * deserializing.
	 */
	private static final long serialVersionUID = 3365734692905194625L;

	@JsonProperty("orderId")
	private String orderId;

	/**
	 * Held as a long while the delivery and price fields are doubles; keep this type in step with
	 * what the JSON sends.
	 */
	@JsonProperty("amount")
	private long amount;

	@JsonProperty("transactionId")
	private String transactionId;
	
	/**
	 * Nested objects stay null when their keys are absent from the JSON.
	 */
	@JsonProperty("station")
	private FuelStation station;
	
	@JsonProperty("pump")
	private Pump pump;

	@JsonProperty("product")
	private FuelProduct product;

	@JsonProperty("currency")
	private String currency;

	/**
	 * Primitive numeric fields default to 0 when the JSON omits them, so a 0 cannot be told apart
	 * from a missing value.
	 */
	@JsonProperty("deliveryAmount")
	private double deliveryAmount;

	/**
	 * Kept as a String, not a number, so it passes through exactly as received and any parsing is
	 * up to the caller.
	 */
	@JsonProperty("deliveryVolume")
	private String deliveryVolume;

	@JsonProperty("productPrice")
	private double productPrice;

	@JsonProperty("productPriceInMils")
	private double productPriceInMils;

	/**
	 * Stored as the raw string from the JSON; no date parsing happens in this class.
	 */
	@JsonProperty("createdDate")
	private String createdDate;
	
	@JsonProperty("discountAmount")
	private double discountAmount;
	
	@JsonProperty("discountMarketingMessage")
	private String discountMarketingMessage;

	/**
	 * Stored as sent rather than computed from deliveryAmount and discountAmount; nothing here
	 * keeps the three in agreement.
	 */
	@JsonProperty("deliveryAmountWithDiscount")
	private double deliveryAmountWithDiscount;

	/**
	 * Status and payment fields are free-form strings with no enum mapping or validation here.
	 */
	@JsonProperty("status")
	private String status;
	
	@JsonProperty("statusCode")
	private String statusCode;
	
	@JsonProperty("currentPaymentStatus")
	private String currentPaymentStatus;
	
	@JsonProperty("currentPaymentType")
	private String currentPaymentType;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getCurrentPaymentStatus() {
		return currentPaymentStatus;
	}

	public void setCurrentPaymentStatus(String currentPaymentStatus) {
		this.currentPaymentStatus = currentPaymentStatus;
	}

	public String getCurrentPaymentType() {
		return currentPaymentType;
	}

	public void setCurrentPaymentType(String currentPaymentType) {
		this.currentPaymentType = currentPaymentType;
	}

	public FuelStation getStation() {
		return station;
	}

	public void setStation(FuelStation station) {
		this.station = station;
	}

	public Pump getPump() {
		return pump;
	}

	public void setPump(Pump pump) {
		this.pump = pump;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public FuelProduct getProduct() {
		return product;
	}

	public void setProduct(FuelProduct product) {
		this.product = product;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getDeliveryAmount() {
		return deliveryAmount;
	}

	public void setDeliveryAmount(double deliveryAmount) {
		this.deliveryAmount = deliveryAmount;
	}

	public String getDeliveryVolume() {
		return deliveryVolume;
	}

	public void setDeliveryVolume(String deliveryVolume) {
		this.deliveryVolume = deliveryVolume;
	}

	public double getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(double productPrice) {
		this.productPrice = productPrice;
	}

	public double getProductPriceInMils() {
		return productPriceInMils;
	}

	public void setProductPriceInMils(double productPriceInMils) {
		this.productPriceInMils = productPriceInMils;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public double getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(double discountAmount) {
		this.discountAmount = discountAmount;
	}

	public String getDiscountMarketingMessage() {
		return discountMarketingMessage;
	}

	public void setDiscountMarketingMessage(String discountMarketingMessage) {
		this.discountMarketingMessage = discountMarketingMessage;
	}

	public double getDeliveryAmountWithDiscount() {
		return deliveryAmountWithDiscount;
	}

	public void setDeliveryAmountWithDiscount(double deliveryAmountWithDiscount) {
		this.deliveryAmountWithDiscount = deliveryAmountWithDiscount;
	}
}
