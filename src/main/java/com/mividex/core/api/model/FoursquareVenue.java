/*
 * Jackson-mapped venue with an id and a FoursquarePhoto under "photos"; unknown properties are
 * ignored and getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FoursquareVenue extends BaseEntity {

	private static final long serialVersionUID = 2941534173016652664L;

	@JsonProperty("id")
	private String id;

	/**
	 * A single object, not a list; null when the venue has no photos key.
	 */
	@JsonProperty("photos")
	private FoursquarePhoto photos;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getId() {
		return id;
	}

	public FoursquarePhoto getPhotos() {
		return photos;
	}
}
