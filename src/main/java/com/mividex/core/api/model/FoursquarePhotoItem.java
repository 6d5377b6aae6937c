/*
 * Jackson-mapped photo entry with a prefix, a suffix, a width and a height; unknown properties are
 * ignored and getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FoursquarePhotoItem extends BaseEntity {

	private static final long serialVersionUID = 2288082439981963478L;

	@JsonProperty("prefix")
	private String prefix;

	@JsonProperty("suffix")
	private String suffix;

	/**
	 * Primitive ints, so missing sizes read as 0; prefix and suffix stay separate strings, and
	 * this class never joins them.
	 */
	@JsonProperty("width")
	private int width;

	@JsonProperty("height")
	private int height;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
