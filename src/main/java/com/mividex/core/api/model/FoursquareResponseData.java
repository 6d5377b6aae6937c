/*
 * Holds a parsed venue response: Jackson fills the single venue from the "venue" key and the list
 * from "venues", and either field stays null when its key is absent from the JSON.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FoursquareResponseData extends BaseEntity {
	private static final long serialVersionUID = -6608475800293927616L;
	
	@JsonProperty("venue")
	private FoursquareVenue venue;
	
	@JsonProperty("venues")	
	private List<FoursquareVenue> venues;

	public List<FoursquareVenue> getVenues() {
		return venues;
	}

	public void setVenues(List<FoursquareVenue> venues) {
		this.venues = venues;
	}
	
	/**
	 * Returns null, so this response supplies no values for a database row.
	 */
	public ContentValues getDbContentValues() {
		return null;
	}

	public FoursquareVenue getVenue() {
		return venue;
	}

	public void setVenue(FoursquareVenue venue) {
		this.venue = venue;
	}
	
	

}
