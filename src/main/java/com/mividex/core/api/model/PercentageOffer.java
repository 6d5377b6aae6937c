/*
 * The Offer subclass chosen when "type" is "percentage", adding the percentage value.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class PercentageOffer extends Offer {

	private static final long serialVersionUID = -7124312238149368955L;

	/**
	 * BigDecimal keeps a sent value such as 12.5 exact.
	 */
	@JsonProperty("percentage")
	private BigDecimal percentage;

	public BigDecimal getPercentage() {
		return percentage;
	}
}
