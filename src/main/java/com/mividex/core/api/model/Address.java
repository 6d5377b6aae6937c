/*
 * Jackson-mapped street, house number, city and location strings, with unknown JSON properties
 * ignored; getDbContentValues returns null, so this entity gives no database row.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Address extends BaseEntity {

	private static final long serialVersionUID = -1029614858747192752L;

	@JsonProperty("street")
	private String street;

	@JsonProperty("houseNumber")
	private String houseNumber;

	@JsonProperty("city")
	private String city;

	/**
	 * The location arrives as a single string, not as separate coordinates.
	 */
	@JsonProperty("location")
	private String location;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getStreet() {
		return street;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public String getCity() {
		return city;
	}

	/**
	 * City is the only field with a setter, so it is the only one that can be replaced after
	 * parsing.
	 */
	public void setCity(String city) {
		this.city = city;
	}

	public String getLocation() {
		return location;
	}
}
