/*
 * Holds the merchant types parsed from the "merchantTypes" key; the setter lets the list be
 * replaced, and it is null when the key is absent.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchantTypeResponse {

	@JsonProperty("merchantTypes")
	private List<MerchantType> merchantTypes;

	public List<MerchantType> getMerchantTypes() {
		return merchantTypes;
	}

	public void setMerchantTypes(List<MerchantType> merchantTypes) {
		this.merchantTypes = merchantTypes;
	}
}
