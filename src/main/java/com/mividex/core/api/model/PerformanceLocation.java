/*
 * Names a performance venue and its structured Address, read from JSON; the address can be swapped
 * after parsing through setAddress.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PerformanceLocation implements Serializable {

	private static final long serialVersionUID = 5162730774816856803L;

	@JsonProperty("name")
	private String name;

	/**
	 * An Address object, unlike the single line of text in OrderLocation.
	 */
	@JsonProperty("address")
	private Address address;

	public String getName() {
		return name;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}
}
