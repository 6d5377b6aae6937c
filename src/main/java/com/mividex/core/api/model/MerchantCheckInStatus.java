/*
 * Holds a merchant check-in status that Jackson binds from the checkInCount, isCheckedIn and
 * wasAlreadyCheckedIn keys.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import nl.mividex.lib.model.BaseModel;

public class MerchantCheckInStatus extends BaseModel{
	/**
	 * The count and the checked-in flag are kept as the strings received and are not parsed to a
	 * number or a boolean. Only wasAlreadyCheckedIn is a real boolean.
	 */
	@JsonProperty("checkInCount")
	private String checkInCount;
	@JsonProperty("isCheckedIn")
	private String isCheckedIn;
	@JsonProperty("wasAlreadyCheckedIn")
	private boolean wasAlreadyCheckedIn;
	private static final long serialVersionUID = -9130138052611386897L;


	public String getCheckInCount() {
		return checkInCount;
	}
	public void setCheckInCount(String checkInCount) {
		this.checkInCount = checkInCount;
	}
	public String getIsCheckedIn() {
		return isCheckedIn;
	}
	public void setIsCheckedIn(String isCheckedIn) {
		this.isCheckedIn = isCheckedIn;
	}
	public boolean isWasAlreadyCheckedIn() {
		return wasAlreadyCheckedIn;
	}
	public void setWasAlreadyCheckedIn(boolean wasAlreadyCheckedIn) {
		this.wasAlreadyCheckedIn = wasAlreadyCheckedIn;
	}
	
}
