/*
 * Jackson-mapped cluster with a boxed count and coordinates kept as strings; unknown properties
 * are ignored and it gives null database values.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Cluster extends BaseEntity {

	private static final long serialVersionUID = 720121884971837195L;

	/**
	 * Boxed Integer, so a missing count stays null instead of becoming zero.
	 */
	@JsonProperty("count")
	private Integer count;

	/**
	 * Kept as a string, unlike the double coordinates of EventsLocations.
	 */
	@JsonProperty("latitude")
	private String latitude;

	@JsonProperty("longitude")
	private String longitude;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public Integer getCount() {
		return count;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}
