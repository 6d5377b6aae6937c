/*
 * Full description of a merchant as read from JSON, with contact details, address and nested lists
 * of media, categories, products, offers, static infos, schedules and fulfillment methods. Each
 * element of offers goes through Offer's type handling, so the list can mix the Offer subclasses.
 * The distance field is the only one not filled from JSON; it changes only through setDistance.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import nl.mividex.lib.model.BaseModel;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Merchant extends BaseModel {

	private static final long serialVersionUID = 8651623869817595372L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	/**
	 * Merchant type id, looked up in the local merchantType table.
	 */
	@JsonProperty("type")
	private int type;

	@JsonProperty("description")
	private String description;

	@JsonProperty("phoneNumber")
	private String phoneNumber;

	@JsonProperty("website")
	private String website;

	@JsonProperty("facebookInfo")
	private String facebookInfo;

	@JsonProperty("address")
	private Address address;

	/**
	 * Each list field is null, not empty, when its key is missing from the response.
	 */
	@JsonProperty("medias")
	private List<Media> medias;

	@JsonProperty("categories")
	private List<Category> categories;

	@JsonProperty("products")
	private List<Product> products;

	@JsonProperty("offers")
	private List<Offer> offers;

	@JsonProperty("staticInfos")
	private List<StaticInfo> staticInfos;

	@JsonProperty("schedules")
	private List<OpeningTime> schedules;

	@JsonProperty("fulfillmentMethods")
	private List<FulfillmentMethod> fulfillmentMethods;

	@JsonProperty("extraInfo")
	private MerchantExtraInfo extraInfo;

	/**
	 * Sent by the server, not counted from products; it stays 0 when the key is absent.
	 */
	@JsonProperty("numberOfProductsOnSale")
	private int numberOfProductsOnSale;

	/**
	 * Kilometres from the user, worked out on the device.
	 */
	@JsonIgnore
	private float distance;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getWebsite() {
		return website;
	}

	public String getFacebookInfo() {
		return facebookInfo;
	}

	public Address getAddress() {
		return address;
	}

	public List<Media> getMedias() {
		return medias;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public List<Product> getProducts() {
		return products;
	}

	public List<Offer> getOffers() {
		return offers;
	}

	public List<StaticInfo> getStaticInfos() {
		return staticInfos;
	}

	public List<OpeningTime> getSchedules() {
		return schedules;
	}

	public List<FulfillmentMethod> getFulfillmentMethods() {
		return fulfillmentMethods;
	}

	public MerchantExtraInfo getExtraInfo() {
		return extraInfo;
	}

	public int getNumberOfProductsOnSale() {
		return numberOfProductsOnSale;
	}

	public float getDistance() {
		return distance;
	}

	/**
	 * The only writer of distance; a merchant that never passes through here reports 0.0.
	 */
	public void setDistance(float distance) {
		this.distance = distance;
	}
}
