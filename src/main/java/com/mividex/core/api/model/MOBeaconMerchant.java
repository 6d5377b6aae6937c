/*
 * Carries a beacon merchant's id and name parsed from JSON; it extends BaseEntity but supplies no
 * database values.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MOBeaconMerchant extends BaseEntity {

	private static final long serialVersionUID = -828791984151739888L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	/**
	 * Returns null, not an empty ContentValues, so callers must check for null before using the
	 * result.
	 */
	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
