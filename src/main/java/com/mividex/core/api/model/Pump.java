/*
 * One fuel pump read from JSON: its id, its pump number, kept as a string, and the fuel products
 * it offers. The accessors only read and write their fields.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Pump extends BaseEntity {

	private static final long serialVersionUID = -2613025877961433439L;

	@JsonProperty("pumpId")
	private String pumpId;
	
	@JsonProperty("pumpNumber")
	private String pumpNumber;
	
	/**
	 * Null when the JSON has no products key.
	 */
	@JsonProperty("products")
	private List<FuelProduct> products;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getPumpId() {
		return pumpId;
	}

	public void setPumpId(String pumpId) {
		this.pumpId = pumpId;
	}

	public String getPumpNumber() {
		return pumpNumber;
	}

	public void setPumpNumber(String pumpNumber) {
		this.pumpNumber = pumpNumber;
	}

	public List<FuelProduct> getProducts() {
		return products;
	}

	public void setProducts(List<FuelProduct> products) {
		this.products = products;
	}
}
