/*
 * Jackson-mapped city holding only a name; other JSON properties are dropped and
 * getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class City extends BaseEntity {

	private static final long serialVersionUID = -4169438833182848919L;

	@JsonProperty("name")
	private String name;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	/**
	 * Null when the JSON had no name.
	 */
	public String getName() {
		return name;
	}
}
