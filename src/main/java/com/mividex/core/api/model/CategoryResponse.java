/*
 * Jackson-mapped wrapper around a list of Category objects under "categories"; unknown properties
 * are ignored and getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryResponse extends BaseEntity {

	private static final long serialVersionUID = -7473487938285353890L;

	@JsonProperty("categories")
	private List<Category> categories;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	/**
	 * Returns the parsed list itself rather than a copy, and null when the key is absent.
	 */
	public List<Category> getCategories() {
		return categories;
	}
}
