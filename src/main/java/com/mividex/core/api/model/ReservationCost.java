/*
 * Carries the fee settings exactly as the JSON gives them; no amount is computed here, so the
 * percentage and the limits are applied by whoever reads them.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Reservation fee: a fixed amount, or a percentage clamped to minAmount..maxAmount (no clamp when
 * both are 0).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReservationCost implements Serializable {

	private static final long serialVersionUID = 4934223131982647499L;

	@JsonProperty("currency")
	private String currency;

	@JsonProperty("fixedAmount")
	private double fixedAmount;

	@JsonProperty("percentage")
	private double percentage;

	/**
	 * A missing key leaves the primitive at 0, so an absent minAmount and maxAmount fall into the
	 * no-clamp case described above.
	 */
	@JsonProperty("minAmount")
	private double minAmount;

	@JsonProperty("maxAmount")
	private double maxAmount;

	public String getCurrency() {
		return currency;
	}

	public double getFixedAmount() {
		return fixedAmount;
	}

	public double getPercentage() {
		return percentage;
	}

	public double getMinAmount() {
		return minAmount;
	}

	public double getMaxAmount() {
		return maxAmount;
	}
}
