/*
 * Jackson-mapped event with descriptive texts, image and video links, a price range, locations and
 * performances; unknown JSON properties are ignored and getDbContentValues returns null. Only
 * locations and categories have setters, so they are the fields that can change after parsing.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event extends BaseEntity {

	private static final long serialVersionUID = 5852762729490754961L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("eventName")
	private String eventName;

	/**
	 * Category and subcategory are plain strings, separate from the list of Category objects
	 * further down.
	 */
	@JsonProperty("category")
	private String category;

	@JsonProperty("subCategory")
	private String subCategory;

	@JsonProperty("description")
	private String description;

	@JsonProperty("performer")
	private String performer;

	@JsonProperty("tagLine")
	private String tagLine;

	@JsonProperty("image")
	private String image;

	@JsonProperty("thumbImage")
	private String thumbImage;

	@JsonProperty("videoUrl")
	private String videoUrl;

	/**
	 * From and to prices form a range; each is null when its key is absent.
	 */
	@JsonProperty("fromPrice")
	private Price fromPrice;

	@JsonProperty("toPrice")
	private Price toPrice;

	@JsonProperty("locations")
	private List<EventsLocations> locations;

	@JsonProperty("performances")
	private List<EventsPerformances> performances;

	/**
	 * Primitive boolean, so a missing key reads as false.
	 */
	@JsonProperty("multipleTicketsWithSamePrice")
	private boolean multipleTicketsWithSamePrice;

	/**
	 * JsonIgnore keeps this list out of both parsing and output, so it stays null until
	 * setCategories is called.
	 */
	@JsonIgnore
	private List<Category> categories;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getId() {
		return id;
	}

	public String getEventName() {
		return eventName;
	}

	public String getCategory() {
		return category;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public String getDescription() {
		return description;
	}

	public String getPerformer() {
		return performer;
	}

	public String getTagLine() {
		return tagLine;
	}

	public String getImage() {
		return image;
	}

	public String getThumbImage() {
		return thumbImage;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public Price getFromPrice() {
		return fromPrice;
	}

	public Price getToPrice() {
		return toPrice;
	}

	public List<EventsLocations> getLocations() {
		return locations;
	}

	/**
	 * Replaces the list reference; the old list is neither copied nor merged.
	 */
	public void setLocations(List<EventsLocations> locations) {
		this.locations = locations;
	}

	public List<EventsPerformances> getPerformances() {
		return performances;
	}

	public boolean isMultipleTicketsWithSamePrice() {
		return multipleTicketsWithSamePrice;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}
}
