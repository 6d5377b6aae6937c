/*
 * Jackson-mapped group holding a list of FoursquarePhotoItem under "items"; unknown properties are
 * ignored and database values are null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FoursquarePhotoGroup extends BaseEntity {

	private static final long serialVersionUID = -2310171585011384299L;

	@JsonProperty("items")
	private List<FoursquarePhotoItem> items;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	/**
	 * Null when the items key is absent.
	 */
	public List<FoursquarePhotoItem> getItems() {
		return items;
	}
}
