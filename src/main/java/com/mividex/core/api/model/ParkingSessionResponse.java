/*
 * Wraps a list of parking sessions with a message from the server; sessions is null when its key
 * is missing, and the message can be replaced through its setter.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkingSessionResponse implements Serializable {

	private static final long serialVersionUID = 6139154067413375389L;

	@JsonProperty("message")
	private String message;

	@JsonProperty("sessions")
	private List<ParkingSession> sessions;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<ParkingSession> getSessions() {
		return sessions;
	}
}
