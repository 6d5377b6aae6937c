/*
 * A titled link to a media item, used as a list element by Merchant and Product; unknown keys are
 * skipped and getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Media extends BaseEntity {

	private static final long serialVersionUID = -1871558583630314312L;

	@JsonProperty("title")
	private String title;

	@JsonProperty("url")
	private String url;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
