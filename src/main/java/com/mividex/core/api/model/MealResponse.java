/*
 * Wraps the list of meals the server sends under the key "meal"; the list is null when that key is
 * absent, and getDbContentValues supplies no database values.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MealResponse extends BaseEntity {

	private static final long serialVersionUID = 7342386165575789950L;

	@JsonProperty("meal")
	private List<Meal> meal;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public List<Meal> getMeal() {
		return meal;
	}
}
