/*
 * Jackson-mapped description of one extra order field: id, label, type, parameter, default value,
 * allowed values, a required flag and two time values. Unknown properties are ignored and
 * getDbContentValues returns null. Only the default value has a setter, so it can be replaced
 * after parsing.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FulfillmentExtraInfo extends BaseEntity {

	private static final long serialVersionUID = 7823113668731575947L;

	@JsonProperty("orderFieldId")
	private String orderFieldId;

	@JsonProperty("label")
	private String label;

	@JsonProperty("type")
	private String type;

	@JsonProperty("param")
	private String param;

	@JsonProperty("defaultValue")
	private String defaultValue;

	/**
	 * Null when the JSON has no values key.
	 */
	@JsonProperty("values")
	private List<String> values;

	/**
	 * Primitive, so a missing flag reads as false.
	 */
	@JsonProperty("required")
	private boolean required;

	/**
	 * Primitive longs, so missing time values read as 0.
	 */
	@JsonProperty("timeInterval")
	private long timeInterval;

	@JsonProperty("preparationTime")
	private long preparationTime;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getOrderFieldId() {
		return orderFieldId;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public String getParam() {
		return param;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public List<String> getValues() {
		return values;
	}

	public boolean isRequired() {
		return required;
	}

	public long getTimeInterval() {
		return timeInterval;
	}

	public long getPreparationTime() {
		return preparationTime;
	}
}
