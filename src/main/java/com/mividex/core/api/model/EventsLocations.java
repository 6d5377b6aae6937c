/*
 * Jackson-mapped place and start of an event: a city, coordinates, a start Date and a daily flag;
 * unknown properties are ignored and getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventsLocations extends BaseEntity {

	private static final long serialVersionUID = 4363436283745560198L;

	@JsonProperty("city")
	private String city;

	/**
	 * Primitive doubles, so missing coordinates read as 0.0 rather than null.
	 */
	@JsonProperty("latitude")
	private double latitude;

	@JsonProperty("longitude")
	private double longitude;

	@JsonProperty("startDateTime")
	private Date startDateTime;

	@JsonProperty("daily")
	private boolean daily;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Returns the stored Date itself, so changing it changes this object.
	 */
	public Date getStartDateTime() {
		return startDateTime;
	}

	public boolean isDaily() {
		return daily;
	}
}
