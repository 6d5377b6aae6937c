/*
 * Describes one meal offered by a cook, read from JSON with unknown keys skipped. It carries the
 * cook's name and location directly, and holds the pickups and thanks as lists of their own types.
 * Like the other BaseEntity models here, it yields null from getDbContentValues.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Meal extends BaseEntity {

	private static final long serialVersionUID = -7498020078638409053L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("cookId")
	private String cookId;

	@JsonProperty("cookProfileName")
	private String cookProfileName;

	/**
	 * Primitive doubles: when the JSON lacks cookLat or cookLng they stay 0.0, which cannot be
	 * told apart from a real zero coordinate.
	 */
	@JsonProperty("cookLat")
	private double cookLat;

	@JsonProperty("cookLng")
	private double cookLng;

	@JsonProperty("title")
	private String title;

	@JsonProperty("description")
	private String description;

	@JsonProperty("category")
	private String category;

	@JsonProperty("type")
	private String type;

	@JsonProperty("place")
	private String place;

	@JsonProperty("imageUrl")
	private String imageUrl;

	@JsonProperty("thumbnailUrl")
	private String thumbnailUrl;

	/**
	 * Boxed, unlike the coordinates, so a missing price reads as null and callers must check
	 * before unboxing.
	 */
	@JsonProperty("price")
	private Double price;

	@JsonProperty("currency")
	private String currency;

	@JsonProperty("request")
	private int request;

	@JsonProperty("pickups")
	private List<Pickup> pickups;

	/**
	 * Read as sent, not derived from thanks: getThanksCount returns this field even when the
	 * thanks list is null or has a different size.
	 */
	@JsonProperty("thanksCount")
	private int thanksCount;

	@JsonProperty("thanks")
	private List<Thanks> thanks;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getId() {
		return id;
	}

	public String getCookId() {
		return cookId;
	}

	public String getCookProfileName() {
		return cookProfileName;
	}

	public double getCookLat() {
		return cookLat;
	}

	public double getCookLng() {
		return cookLng;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getType() {
		return type;
	}

	public String getPlace() {
		return place;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public Double getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	public int getRequest() {
		return request;
	}

	public List<Pickup> getPickups() {
		return pickups;
	}

	public int getThanksCount() {
		return thanksCount;
	}

	public List<Thanks> getThanks() {
		return thanks;
	}
}
