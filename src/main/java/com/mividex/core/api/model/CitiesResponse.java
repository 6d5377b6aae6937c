/*
 * Jackson-mapped wrapper for a "cities" list of City objects, with unknown properties ignored and
 * null database values.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CitiesResponse extends BaseEntity {

	private static final long serialVersionUID = 4000149340653872949L;

	@JsonProperty("cities")
	private List<City> cities;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	/**
	 * Null when the response carries no cities key.
	 */
	public List<City> getCities() {
		return cities;
	}
}
