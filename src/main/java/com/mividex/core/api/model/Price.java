/*
 * An amount with its currency code, read from JSON. It implements CurrencyAmount through the two
 * getters.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import nl.mividex.lib.interfaces.CurrencyAmount;

public class Price extends BaseEntity implements CurrencyAmount {

	private static final long serialVersionUID = -2449161707105252861L;
	
	@JsonProperty("currency")
	private String currency;
	
	/**
	 * Boxed Double, so a missing amount stays null rather than 0.
	 */
	@JsonProperty("amount")
	private Double amount;
	

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	@Override
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}
}
