/*
 * Serializable station part of FuelOrderRequestWrapper, holding only an id that is set and written
 * under "id".
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class FuelOrderStationWrapper implements Serializable {

	private static final long serialVersionUID = 7734779985918059074L;

	@JsonProperty("id")
	private String id;

	public void setId(String id) {
		this.id = id;
	}
}
