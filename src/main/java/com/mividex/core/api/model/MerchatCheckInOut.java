/*
 * Carries the outcome of a merchant check-in as a status string and a message to show.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchatCheckInOut {

	/**
	 * "1" when the check-in succeeded.
	 */
	@JsonProperty("checkInStatus")
	private String checkInStatus;

	@JsonProperty("checkInMessage")
	private String checkInMessage;

	/**
	 * A String, so compare it with "1".equals(status); it is null when the key is missing.
	 */
	public String getCheckInStatus() {
		return checkInStatus;
	}

	public String getCheckInMessage() {
		return checkInMessage;
	}
}
