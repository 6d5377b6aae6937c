/*
 * Bundles extra display data read from JSON for one item. Apart from the infoFields list and the
 * allowExport flag, every value, times and dates included, is a plain string, so callers do any
 * parsing or formatting. getDbContentValues returns null.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ExtraInfo extends  BaseEntity{

    private static final long serialVersionUID = 4063329521605405824L;

    /**
     * A list of free-text lines, which stays null when the JSON key "infoFields" is absent.
     */
    @JsonProperty("infoFields")
    private List<String> infoFields;

    @JsonProperty("barcode")
    private String barcode;

    /**
     * Stays false when "allowExport" is missing from the JSON.
     */
    @JsonProperty("allowExport")
    private boolean allowExport;

    /**
     * Kept as raw text; no time parsing happens in this class.
     */
    @JsonProperty("endTime")
    private String endTime;

    /**
     * URL strings are stored exactly as given; the setters perform no checks.
     */
    @JsonProperty("videoUrl")
    private String videoUrl;

    @JsonProperty("description")
    private String description;

    @JsonProperty("ages")
    private String ages;

    @JsonProperty("extras")
    private String extras;

    /**
     * A single string, unlike the infoFields list.
     */
    @JsonProperty("extraLines")
    private String extraLines;

    @JsonProperty("extraInfoUrl")
    private String extraInfoUrl;

    /**
     * A string like endTime, so its format is whatever the JSON carries.
     */
    @JsonProperty("showDate")
    private String showDate;

    /**
     * Returns null, so this model has no database row form.
     */
    @Override
    public ContentValues getDbContentValues() {
        return null;
    }

    public List<String> getInfoFields() {
        return infoFields;
    }

    public void setInfoFields(List<String> infoFields) {
        this.infoFields = infoFields;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public boolean isAllowExport() {
        return allowExport;
    }

    public void setAllowExport(boolean allowExport) {
        this.allowExport = allowExport;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAges() {
        return ages;
    }

    public void setAges(String ages) {
        this.ages = ages;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getExtraInfoUrl() {
        return extraInfoUrl;
    }

    public void setExtraInfoUrl(String extraInfoUrl) {
        this.extraInfoUrl = extraInfoUrl;
    }

    public String getShowDate() {
        return showDate;
    }

    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }

    public String getExtraLines() {
        return extraLines;
    }

    public void setExtraLines(String extraLines) {
        this.extraLines = extraLines;
    }
}
