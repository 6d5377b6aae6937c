/*
 * Wraps the list of parking tariffs read from the "tariffs" JSON key, which is readable only
 * through a getter.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ParkingInfo extends BaseEntity {

	@JsonProperty("tariffs")
	private List<ParkingTariff> tariffs;

	public List<ParkingTariff> getTariffs() {
		return tariffs;
	}

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}
}
