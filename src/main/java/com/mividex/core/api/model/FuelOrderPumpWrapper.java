/*
 * Serializable pump part of FuelOrderRequestWrapper, holding only an id that is set and written
 * under "id".
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class FuelOrderPumpWrapper implements Serializable {

	private static final long serialVersionUID = 1031928881014622654L;

	@JsonProperty("id")
	private String id;

	public void setId(String id) {
		this.id = id;
	}
}
