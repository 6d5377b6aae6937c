package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionStatus implements Serializable {

	private static final long serialVersionUID = 7231607597722253245L;

	@JsonProperty("message")
	private String message;

	@JsonProperty("options")
	private List<Option> options;

	public String getMessage() {
		return message;
	}

	public List<Option> getOptions() {
		return options;
	}

	/**
	 * A dialog button: opens url when set, otherwise action "close" ends the activity.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Option implements Serializable {

		private static final long serialVersionUID = 2796480588480626260L;

		@JsonProperty("message")
		private String message;

		@JsonProperty("url")
		private String url;

		@JsonProperty("action")
		private String action;

		public String getMessage() {
			return message;
		}

		public String getUrl() {
			return url;
		}

		public String getAction() {
			return action;
		}
	}
}
