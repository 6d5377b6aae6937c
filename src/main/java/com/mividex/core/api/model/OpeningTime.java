/*
 * One schedule entry read from JSON with title, day and from/to times, all kept as strings.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One day of a merchant schedule. day is Calendar.DAY_OF_WEEK as a string, "1" (Sunday) to "7".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpeningTime implements Serializable {

	private static final long serialVersionUID = 1516828301725469950L;

	@JsonProperty("title")
	private String title;

	@JsonProperty("day")
	private String day;

	@JsonProperty("from")
	private String from;

	@JsonProperty("to")
	private String to;

	public String getTitle() {
		return title;
	}

	/**
	 * To match today, compare with String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)); for a
	 * Monday that gives "2".
	 */
	public String getDay() {
		return day;
	}

	/**
	 * Returned unparsed; from and to are text exactly as the server sends them.
	 */
	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}
}
