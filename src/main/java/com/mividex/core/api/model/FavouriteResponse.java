/*
 * Jackson-mapped favourites with separate lists of Merchant and Product; unknown properties are
 * ignored and getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FavouriteResponse extends BaseEntity {

	private static final long serialVersionUID = 6121747758143817099L;

	/**
	 * Each list is null, not empty, when its key is missing, so callers must check both.
	 */
	@JsonProperty("merchants")
	private List<Merchant> merchants;

	@JsonProperty("products")
	private List<Product> products;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public List<Merchant> getMerchants() {
		return merchants;
	}

	public List<Product> getProducts() {
		return products;
	}
}
