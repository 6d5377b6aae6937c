/*
 * One section of a performance with its price types and a flag for available discounts, read from
 * JSON.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PerformanceSection implements Serializable {

	private static final long serialVersionUID = 7466518509345580694L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("priceTypes")
	private List<PriceType> priceTypes;

	@JsonProperty("isDiscountAvailable")
	private Boolean isDiscountAvailable;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<PriceType> getPriceTypes() {
		return priceTypes;
	}

	/**
	 * Returns a boxed Boolean that is null when the key was absent, so if
	 * (section.isDiscountAvailable()) throws then; test with Boolean.TRUE.equals(...) instead.
	 */
	public Boolean isDiscountAvailable() {
		return isDiscountAvailable;
	}
}
