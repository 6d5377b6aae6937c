package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * In a product: an option with its values and how many may be picked (minimum above 0 means
 * required). In an order item: the picked value (optionId, value, amount).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductOption implements Serializable {

	private static final long serialVersionUID = 4625726722762728443L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("minimum")
	private int minimum;

	@JsonProperty("maximum")
	private int maximum;

	@JsonProperty("values")
	private List<ProductOptionValue> values;

	@JsonProperty("optionId")
	private String optionId;

	@JsonProperty("value")
	private ProductOptionValue value;

	@JsonProperty("amount")
	private int amount;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getMinimum() {
		return minimum;
	}

	public int getMaximum() {
		return maximum;
	}

	public List<ProductOptionValue> getValues() {
		return values;
	}

	public String getOptionId() {
		return optionId;
	}

	public ProductOptionValue getValue() {
		return value;
	}

	public int getAmount() {
		return amount;
	}
}
