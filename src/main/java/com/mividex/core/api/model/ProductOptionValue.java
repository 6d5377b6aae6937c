/*
 * One value a product option offers, read from JSON by Jackson, with the count the user picked
 * kept in a mutable quantity field.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Keys the class does not declare are skipped instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductOptionValue implements Serializable {

	private static final long serialVersionUID = 8235024695878066276L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("description")
	private String description;

	@JsonProperty("medias")
	private List<Media> medias;

	@JsonProperty("priceAdjustment")
	private Price priceAdjustment;

	/**
	 * How many of this value the user picked.
	 */
	@JsonProperty("quantity")
	private int quantity;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<Media> getMedias() {
		return medias;
	}

	public Price getPriceAdjustment() {
		return priceAdjustment;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * The only setter here; every other field is filled from JSON or Java serialization and is
	 * read-only afterwards.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
