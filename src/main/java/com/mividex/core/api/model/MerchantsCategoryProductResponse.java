/*
 * Holds a result count and a list of Merchant entries, which Jackson binds from the totalResults
 * and results keys.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MerchantsCategoryProductResponse {
	@JsonProperty("totalResults")
	private int totalResults;
	@JsonProperty("results")
	private List<Merchant> merchants;

}
