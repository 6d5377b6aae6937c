/*
 * Wraps a beacon list that Jackson reads from the JSON key "results" into the ibeacons field,
 * which stays null when that key is absent; no database values are offered.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MOBeaconListResponse extends BaseEntity {

	private static final long serialVersionUID = 560700172969081279L;
	
	@JsonProperty("results")
	private List<MOBeacon> ibeacons ;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public List<MOBeacon> getIbeacons() {
		return ibeacons;
	}

	public void setIbeacons(List<MOBeacon> ibeacons) {
		this.ibeacons = ibeacons;
	}
}
