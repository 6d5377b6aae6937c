/*
 * Declares no JSON properties of its own and ignores unknown ones; getDbContentValues returns
 * null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FuelProduct extends BaseEntity {

	private static final long serialVersionUID = 4359252721120132493L;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}
}
