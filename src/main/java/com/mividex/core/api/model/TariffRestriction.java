/*
 * One weekday time window of a tariff, kept as the unparsed JSON strings.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * weekday is the English day name ("Monday"); startTime and endTime are "HH:mm".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TariffRestriction implements Serializable {

	private static final long serialVersionUID = 135950329771912382L;

	@JsonProperty("weekday")
	private String weekday;

	@JsonProperty("startTime")
	private String startTime;

	/**
	 * Nothing here checks the formats or compares endTime with startTime; a missing key leaves the
	 * field null.
	 */
	@JsonProperty("endTime")
	private String endTime;

	public String getWeekday() {
		return weekday;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}
}
