/*
 * Serializable request body built through setters only: a station wrapper, a pump wrapper and an
 * amount, each under its JsonProperty name.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class FuelOrderRequestWrapper implements Serializable {

	private static final long serialVersionUID = -9153003234063301986L;

	@JsonProperty("station")
	private FuelOrderStationWrapper station;

	@JsonProperty("pump")
	private FuelOrderPumpWrapper pump;

	/**
	 * Primitive long, so an unset amount stays 0.
	 */
	@JsonProperty("amount")
	private long amount;

	public void setStation(FuelOrderStationWrapper station) {
		this.station = station;
	}

	public void setPump(FuelOrderPumpWrapper pump) {
		this.pump = pump;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}
}
