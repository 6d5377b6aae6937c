/*
 * Holds a beacon's uuid, major, minor and secure flag as parsed from JSON, with unknown keys
 * skipped; major and minor can be overwritten after parsing through their setters.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MOBeacon implements Serializable {

	private static final long serialVersionUID = -6966312288806850320L;

	@JsonProperty("uuid")
	private String uuid;

	@JsonProperty("major")
	private String major;

	@JsonProperty("minor")
	private String minor;

	/**
	 * Primitive, so a response without "secure" leaves it false.
	 */
	@JsonProperty("secure")
	private boolean secure;

	public String getUuid() {
		return uuid;
	}

	public String getMajor() {
		return major;
	}

	public void setMajor(String major) {
		this.major = major;
	}

	public void setMinor(String minor) {
		this.minor = minor;
	}

	public boolean isSecure() {
		return secure;
	}
}
