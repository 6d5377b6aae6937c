/*
 * Jackson-mapped location holding only an Address, whose fields come from the nested address
 * object; getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GarageParkingLocation extends BaseEntity {

	private static final long serialVersionUID = 8434998513145725301L;

	@JsonProperty("address")
	private Address address;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	/**
	 * Null when the JSON had no address key.
	 */
	public Address getAddress() {
		return address;
	}
}
