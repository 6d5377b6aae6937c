/*
 * Photo section of a Foursquare response, read from JSON as a count and a list of
 * FoursquarePhotoGroup entries. getDbContentValues returns null, so this class does not turn it
 * into a database row.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FoursquarePhoto extends BaseEntity {

    private static final long serialVersionUID = -4416349798546452009L;

    @JsonProperty("count")
    private int count;

    @JsonProperty("groups")
    private List<FoursquarePhotoGroup> groups;

    @Override
    public ContentValues getDbContentValues() {
        return null;
    }

    public List<FoursquarePhotoGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<FoursquarePhotoGroup> groups) {
        this.groups = groups;
    }
}
