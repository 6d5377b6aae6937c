/*
 * Top-level wrapper for a Foursquare reply. The JSON "response" object is bound to responseData,
 * and getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FoursquareResponse extends BaseEntity {

    private static final long serialVersionUID = -3446337257420824818L;

    /**
     * The field name differs from the JSON key, so the annotation is what maps "response" here.
     */
    @JsonProperty("response")
    private FoursquareResponseData responseData;

    public FoursquareResponseData getResponseData() {
        return responseData;
    }

    public void setResponseData(FoursquareResponseData responseData) {
        this.responseData = responseData;
    }

    @Override
    public ContentValues getDbContentValues() {
        return null;
    }
}
