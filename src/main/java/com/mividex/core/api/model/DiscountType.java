/*
 * Serializable, setter-only object with an id and a seat count, both strings, named for JSON by
 * their JsonProperty annotations.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class DiscountType implements Serializable {

	private static final long serialVersionUID = 3344787411112280137L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("noOfSeats")
	private String noOfSeats;

	public void setId(String id) {
		this.id = id;
	}

	public void setNoOfSeats(String noOfSeats) {
		this.noOfSeats = noOfSeats;
	}
}
