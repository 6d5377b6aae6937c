/*
 * Bundles extra merchant settings that Jackson binds from JSON. They are messages for before and
 * after an order, whether the merchant is open, an order postal code, a nation-wide flag, a
 * minimum price, and checkingCount and couponsCount. It has no database form, since
 * getDbContentValues yields null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MerchantExtraInfo extends BaseEntity {
	private static final long serialVersionUID = -8940067045072991994L;
	@JsonProperty("preOrderMessage")
	private String preOrderMessage;
	@JsonProperty("postOrderMessage")
	private String postOrderMessage;
	/**
	 * The annotation on the field binds the JSON key isOpen directly. The accessors are named
	 * isOpen and setOpen, as usual for a boolean property.
	 */
	@JsonProperty("isOpen")
	private boolean isOpen;
	@JsonProperty("orderPostalCode")
	private String orderPostalCode;
	@JsonProperty("nationWide")
	private boolean nationWide;
	@JsonProperty("minimumPrice")
	private double minimumPrice;
	@JsonProperty("checkingCount")
	private int checkingCount;
	@JsonProperty("couponsCount")
	private int couponsCount;
	public String getPreOrderMessage() {
		return preOrderMessage;
	}
	public void setPreOrderMessage(String preOrderMessage) {
		this.preOrderMessage = preOrderMessage;
	}
	public String getPostOrderMessage() {
		return postOrderMessage;
	}
	public void setPostOrderMessage(String postOrderMessage) {
		this.postOrderMessage = postOrderMessage;
	}
	public boolean isOpen() {
		return isOpen;
	}
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	public String getOrderPostalCode() {
		return orderPostalCode;
	}
	public void setOrderPostalCode(String orderPostalCode) {
		this.orderPostalCode = orderPostalCode;
	}
	public boolean isNationWide() {
		return nationWide;
	}
	public void setNationWide(boolean nationWide) {
		this.nationWide = nationWide;
	}
	public double getMinimumPrice() {
		return minimumPrice;
	}
	public void setMinimumPrice(double minimumPrice) {
		this.minimumPrice = minimumPrice;
	}
	public int getCheckingCount() {
		return checkingCount;
	}
	public void setCheckingCount(int checkingCount) {
		this.checkingCount = checkingCount;
	}
	public int getCouponsCount() {
		return couponsCount;
	}
	public void setCouponsCount(int couponsCount) {
		this.couponsCount = couponsCount;
	}
	/**
	 * Returns null rather than column values, so none of these fields is mapped to a database row.
	 */
	@Override
	public ContentValues getDbContentValues() {
		return null;
	}
	
}
