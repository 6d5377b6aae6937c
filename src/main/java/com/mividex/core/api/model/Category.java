/*
 * Jackson-mapped category node: id, name, description and parent id strings, an owning Merchant,
 * media, products, nested subcategories and extra info. Unknown JSON properties are ignored, and
 * getDbContentValues returns null, so the object gives no database row.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category extends BaseEntity {

	private static final long serialVersionUID = 2424963073535615467L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("description")
	private String description;

	@JsonProperty("parentId")
	private String parentId;

	@JsonProperty("merchantName")
	private String merchantName;

	@JsonProperty("merchant")
	private Merchant merchant;

	@JsonProperty("medias")
	private List<Media> medias;

	@JsonProperty("products")
	private List<Product> products;

	/**
	 * Uses the same type recursively, so a JSON tree of any depth maps to nested Category objects;
	 * a missing key leaves null, not an empty list.
	 */
	@JsonProperty("subcategories")
	private List<Category> subcategories;

	@JsonProperty("extraInfo")
	private ExtraInfo extraInfo;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getParentId() {
		return parentId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public Merchant getMerchant() {
		return merchant;
	}

	/**
	 * Merchant, products and id have setters, so they can be filled in after parsing; the other
	 * fields are set only by Jackson.
	 */
	public void setMerchant(Merchant merchant) {
		this.merchant = merchant;
	}

	public List<Media> getMedias() {
		return medias;
	}

	public List<Product> getProducts() {
		return products;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	public List<Category> getSubcategories() {
		return subcategories;
	}

	public ExtraInfo getExtraInfo() {
		return extraInfo;
	}
}
