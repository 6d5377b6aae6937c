/*
 * Jackson-mapped wrapper around one FulfillmentMethod under "fulfillmentOption"; unknown
 * properties are ignored and getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FulfillmentGroup extends BaseEntity {

	private static final long serialVersionUID = -596790890799352336L;

	@JsonProperty("fulfillmentOption")
	private FulfillmentMethod fulfillmentOption;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	/**
	 * Null when the fulfillmentOption key is missing.
	 */
	public FulfillmentMethod getFulfillmentOption() {
		return fulfillmentOption;
	}
}
