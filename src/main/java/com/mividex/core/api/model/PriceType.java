/*
 * A named price option read from JSON, with an id, a retail price and a sale price. The accessors
 * only read and write their fields.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PriceType extends BaseEntity {

	@JsonProperty("id")
	private String id;
	
	@JsonProperty("name")
	private String name;
	
	/**
	 * Both prices are Price objects and stay null when the JSON omits them.
	 */
	@JsonProperty("retailPrice")
	private Price retailPrice;
	
	@JsonProperty("salePrice")
	private Price salePrice;

	private static final long serialVersionUID = -6457035532772179171L;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public Price getSalePrice() {
		return salePrice;
	}

	public void setSalePrice(Price salePrice) {
		this.salePrice = salePrice;
	}

	public Price getRetailPrice() {
		return retailPrice;
	}

	public void setRetailPrice(Price retailPrice) {
		this.retailPrice = retailPrice;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
