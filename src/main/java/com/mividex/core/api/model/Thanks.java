/*
 * A thank-you note read from JSON: a name, the comment and when it was written.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Thanks implements Serializable {

	private static final long serialVersionUID = -3315874472359355393L;

	@JsonProperty("name")
	private String name;

	@JsonProperty("comment")
	private String comment;

	/**
	 * dateTime stays the raw JSON string; any parsing or formatting is left to the reader.
	 */
	@JsonProperty("dateTime")
	private String dateTime;

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	public String getDateTime() {
		return dateTime;
	}
}
