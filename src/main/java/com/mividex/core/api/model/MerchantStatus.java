/*
 * Reads a merchant's open state from the "isOpen" key; a missing key leaves it false.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchantStatus {

	@JsonProperty("isOpen")
	private boolean isOpen;

	public boolean isOpen() {
		return isOpen;
	}
}
