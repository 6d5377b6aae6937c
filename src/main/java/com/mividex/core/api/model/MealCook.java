/*
 * Holds a cook's profile as read from JSON, with location, counters and the cook's meals as full
 * Meal objects; it supplies no database values.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MealCook extends BaseEntity {

	private static final long serialVersionUID = 4161599807765984599L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("description")
	private String description;

	/**
	 * Boxed Double, so an absent lat or lng is null here, whereas Meal's cookLat and cookLng fall
	 * back to 0.0.
	 */
	@JsonProperty("lat")
	private Double lat;

	@JsonProperty("lng")
	private Double lng;

	@JsonProperty("following")
	private int following;

	@JsonProperty("followersCount")
	private int followersCount;

	/**
	 * Taken from JSON as is and not worked out from meals, so it may differ from meals.size().
	 */
	@JsonProperty("mealCount")
	private int mealCount;

	@JsonProperty("thanksReceivedCount")
	private int thanksReceivedCount;

	@JsonProperty("meals")
	private List<Meal> meals;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public int getFollowing() {
		return following;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public int getMealCount() {
		return mealCount;
	}

	public int getThanksReceivedCount() {
		return thanksReceivedCount;
	}

	public List<Meal> getMeals() {
		return meals;
	}
}
