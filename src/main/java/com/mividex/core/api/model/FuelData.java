/*
 * Jackson-mapped result that carries only an order id; other JSON properties are dropped and
 * getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FuelData extends BaseEntity {

	private static final long serialVersionUID = -6689406677595136842L;

	@JsonProperty("orderId")
	private String orderId;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	/**
	 * Null when the response omits orderId.
	 */
	public String getOrderId() {
		return orderId;
	}
}
