/*
 * Jackson-mapped plate with a boxed id and the plate text, both settable; unknown properties are
 * ignored and getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicensePlate extends BaseEntity {

	private static final long serialVersionUID = 6286670228096695297L;

	/**
	 * Boxed Integer, so a plate without an id keeps null rather than 0.
	 */
	@JsonProperty("id")
	private Integer id;

	@JsonProperty("licensePlate")
	private String licensePlate;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLicensePlate() {
		return licensePlate;
	}

	public void setLicensePlate(String licensePlate) {
		this.licensePlate = licensePlate;
	}
}
