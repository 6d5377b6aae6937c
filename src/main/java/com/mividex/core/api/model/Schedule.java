/*
 * One day of opening hours as delivered in JSON, kept without any time parsing.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Opening hours of one day; day is Calendar.DAY_OF_WEEK, 1 (Sunday) to 7 (Saturday).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule implements Serializable {

	private static final long serialVersionUID = -2113066263255786033L;

	@JsonProperty("day")
	private int day;

	/**
	 * from and to are raw strings; nothing here checks their format or that from comes before to.
	 */
	@JsonProperty("from")
	private String from;

	@JsonProperty("to")
	private String to;

	/**
	 * A missing key reads as false.
	 */
	@JsonProperty("isOpen")
	private boolean isOpen;

	public int getDay() {
		return day;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public boolean isOpen() {
		return isOpen;
	}
}
