/*
 * Carries the order id and order status id read from a parking checkout JSON response, with plain
 * accessors.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ParkingCheckout extends BaseEntity {

	@JsonProperty("orderStausId")
	private String orderStausId;
	
	@JsonProperty("orderId")
	private String orderId;

	public String getOrderStausId() {
		return orderStausId;
	}

	public void setOrderStausId(String orderStausId) {
		this.orderStausId = orderStausId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * Provides no database values; it returns null.
	 */
	@Override
	public ContentValues getDbContentValues() {
		return null;
	}
}
