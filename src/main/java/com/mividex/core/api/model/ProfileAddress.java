/*
 * An address split into street, number, postCode and city, read from JSON by Jackson and
 * Java-serializable.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileAddress implements Serializable {

	/**
	 * Changing this value makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 8559041598136258995L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("street")
	private String street;

	@JsonProperty("number")
	private String number;

	@JsonProperty("postCode")
	private String postCode;

	@JsonProperty("city")
	private String city;

	public String getId() {
		return id;
	}

	/**
	 * Only the id can be changed after parsing; the address parts have no setters.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getStreet() {
		return street;
	}

	public String getNumber() {
		return number;
	}

	public String getPostCode() {
		return postCode;
	}

	public String getCity() {
		return city;
	}
}
