/*
 * One parking tariff read from JSON: its price list and one restriction object, both readable only
 * through getters.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ParkingTariff extends BaseEntity {

	@JsonProperty("prices")
	private List<TariffPrice> prices;
	
	/**
	 * The JSON key is plural but maps to a single object.
	 */
	@JsonProperty("restrictions")
	private TariffRestriction restriction;

	public List<TariffPrice> getPrices() {
		return prices;
	}

	public TariffRestriction getRestriction() {
		return restriction;
	}

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}
}
