/*
 * Jackson-mapped amount with a currency string; unknown properties are ignored and
 * getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscountAmount extends BaseEntity {

	private static final long serialVersionUID = 2640492861910921326L;

	/**
	 * Boxed Double, so an absent amount reads as null; unboxing it without a check throws a
	 * NullPointerException.
	 */
	@JsonProperty("amount")
	private Double amount;

	@JsonProperty("currency")
	private String currency;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public Double getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}
}
