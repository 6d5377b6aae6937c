/*
 * Extends Offer with two BigDecimal amounts that Jackson reads from the "original" and
 * "discounted" keys; both stay null when their keys are missing, and no relation between the two
 * is checked here.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class FromtoOffer extends Offer {

	private static final long serialVersionUID = -5537837165196613315L;

	@JsonProperty("original")
	private BigDecimal original;

	@JsonProperty("discounted")
	private BigDecimal discounted;

	public BigDecimal getOriginal() {
		return original;
	}

	public void setOriginal(BigDecimal original) {
		this.original = original;
	}

	public BigDecimal getDiscounted() {
		return discounted;
	}

	public void setDiscounted(BigDecimal discounted) {
		this.discounted = discounted;
	}

}
