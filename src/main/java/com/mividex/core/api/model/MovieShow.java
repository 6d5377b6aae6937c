/*
 * One show date of a movie with its show times, both kept as unparsed text from JSON; setters let
 * the date and times be replaced after parsing.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MovieShow implements Serializable {

	private static final long serialVersionUID = -5308057214651946494L;

	@JsonProperty("showDate")
	private String showDate;

	/**
	 * Null when the key is absent; each element is one time string as sent.
	 */
	@JsonProperty("showTimes")
	private List<String> showTimes;

	public String getShowDate() {
		return showDate;
	}

	public void setShowDate(String showDate) {
		this.showDate = showDate;
	}

	public List<String> getShowTimes() {
		return showTimes;
	}

	public void setShowTimes(List<String> showTimes) {
		this.showTimes = showTimes;
	}
}
