/*
 * Describes a location returned from JSON: the ids of a merchant and of its merchant type, an
 * address and a parking zone. The getters and setters only read and write their fields.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NearbyLocation extends BaseEntity {

	private static final long serialVersionUID = -2613025877983735439L;

	@JsonProperty("merchantId")
	private String merchantId;
	
	@JsonProperty("merchantTypeId")
	private String merchantTypeId;
	
	@JsonProperty("address")
	private Address address;
	
	@JsonProperty("parkingZone")
	private String parkingZone;
	
	/**
	 * Provides no content values for the database; it returns null.
	 */
	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchantTypeId() {
		return merchantTypeId;
	}

	public void setMerchantTypeId(String merchantTypeId) {
		this.merchantTypeId = merchantTypeId;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getParkingZone() {
		return parkingZone;
	}

	public void setParkingZone(String parkingZone) {
		this.parkingZone = parkingZone;
	}
}
