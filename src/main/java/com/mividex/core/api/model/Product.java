/*
 * Describes one product of a merchant as read from JSON: ids, text, media, sale and retail prices,
 * extra info and selectable options. It appears both in Merchant's products list and inside an
 * OrderItem. Setters let id, name, category and both prices be changed after parsing.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Product implements Serializable {

	private static final long serialVersionUID = 7282522751580294286L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("description")
	private String description;

	@JsonProperty("merchantId")
	private String merchantId;

	@JsonProperty("categoryId")
	private String categoryId;

	@JsonProperty("medias")
	private List<Media> medias;

	/**
	 * salePrice and retailPrice are separate Price objects; neither is computed from the other
	 * here, and either is null when its key is missing.
	 */
	@JsonProperty("salePrice")
	private Price salePrice;

	@JsonProperty("retailPrice")
	private Price retailPrice;

	@JsonProperty("extraInfo")
	private ExtraInfo extraInfo;

	/**
	 * Each option here carries its own minimum, maximum and values, read into ProductOption.
	 */
	@JsonProperty("options")
	private List<ProductOption> options;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public List<Media> getMedias() {
		return medias;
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

	public ExtraInfo getExtraInfo() {
		return extraInfo;
	}

	public List<ProductOption> getOptions() {
		return options;
	}
}
