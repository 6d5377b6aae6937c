/*
 * A page of merchants with its result count, read from JSON and built on the library BaseModel
 * like Merchant.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import nl.mividex.lib.model.BaseModel;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchantsResponse extends BaseModel {

	private static final long serialVersionUID = 3845997112295090372L;

	/**
	 * Number of merchants in this page.
	 */
	@JsonProperty("totalResults")
	private int totalResults;

	@JsonProperty("merchants")
	private List<Merchant> merchants;

	/**
	 * Returned as sent; it is not computed from merchants, so it need not equal merchants.size().
	 */
	public int getTotalResults() {
		return totalResults;
	}

	public List<Merchant> getMerchants() {
		return merchants;
	}
}
