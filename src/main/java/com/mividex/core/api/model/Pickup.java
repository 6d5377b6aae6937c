/*
 * One pickup slot read from JSON. It holds an id, start and end times, available and total portion
 * counts, a request deadline and a status. Times, the deadline and the status are kept as raw
 * strings, and the accessors only read and write their fields.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Pickup extends BaseEntity {

	private static final long serialVersionUID = -525586841573719625L;
	
	@JsonProperty("id")
	private String id;
	
	@JsonProperty("timeStart")
	private String timeStart;
	
	@JsonProperty("timeEnd")
	private String timeEnd;
	
	/**
	 * Both portion counts are primitive ints, so they stay 0 when the JSON omits them.
	 */
	@JsonProperty("portionsAvailable")
	private int portionsAvailable;
	
	@JsonProperty("portionsTotal")
	private int portionsTotal;
	
	@JsonProperty("requestUntil")
	private String requestUntil;
	
	@JsonProperty("status")
	private String status;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(String timeEnd) {
		this.timeEnd = timeEnd;
	}

	public String getTimeStart() {
		return timeStart;
	}

	public void setTimeStart(String timeStart) {
		this.timeStart = timeStart;
	}

	public int getPortionsAvailable() {
		return portionsAvailable;
	}

	public void setPortionsAvailable(int portionsAvailable) {
		this.portionsAvailable = portionsAvailable;
	}

	public int getPortionsTotal() {
		return portionsTotal;
	}

	public void setPortionsTotal(int portionsTotal) {
		this.portionsTotal = portionsTotal;
	}

	public String getRequestUntil() {
		return requestUntil;
	}

	public void setRequestUntil(String requestUntil) {
		this.requestUntil = requestUntil;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
