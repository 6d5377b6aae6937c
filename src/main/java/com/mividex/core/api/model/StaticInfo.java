/*
 * Points to a piece of static content read from JSON. It holds its type, a URL for the content and
 * a last-modified date. The accessors only read and write their fields.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class StaticInfo extends BaseEntity {

    private static final long serialVersionUID = 3989798219281783555L;

    @JsonProperty("type")
    private StaticInfoType type;

    @JsonProperty("contentUrl")
    private String contentUrl;

    /**
     * Deserialised into a java.util.Date and null when absent.
     */
    @JsonProperty("lastModified")
    private Date lastModified;

    public StaticInfoType getType() {
        return type;
    }

    public void setType(StaticInfoType type) {
        this.type = type;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public ContentValues getDbContentValues() {
        return null;
    }
}
