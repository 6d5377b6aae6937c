/*
 * Carries one meal order that Jackson reads from or writes to JSON, each field bound to the key
 * named in its annotation. It holds a meal id, a cook id, a quantity, an external id and status
 * id, and a pickup start time kept as plain text. equals and hashCode both use all seven fields,
 * so two orders match only when every value is the same.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MealOrder extends BaseEntity {
	@JsonProperty("id")
	private String id;
	@JsonProperty("mealId")
	private long mealId;
	@JsonProperty("cookId")
	private long cookId;
	@JsonProperty("quantity")
	private int quantity;
	@JsonProperty("externalId")
	private long externalId;
	@JsonProperty("externalStatusId")
	private int externalStatusId;
	@JsonProperty("pickupStartTime")
	private String pickupStartTime;

	private static final long serialVersionUID = 2397046321071479593L;

	/**
	 * Returns null instead of column values, so this type gives no database row of its own.
	 */
	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getMealId() {
		return mealId;
	}

	public void setMealId(long mealId) {
		this.mealId = mealId;
	}

	public long getCookId() {
		return cookId;
	}

	public void setCookId(long cookId) {
		this.cookId = cookId;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public long getExternalId() {
		return externalId;
	}

	public void setExternalId(long externalId) {
		this.externalId = externalId;
	}

	public int getExternalStatusId() {
		return externalStatusId;
	}

	public void setExternalStatusId(int externalStatusId) {
		this.externalStatusId = externalStatusId;
	}

	public String getPickupStartTime() {
		return pickupStartTime;
	}

	public void setPickupStartTime(String pickupStartTime) {
		this.pickupStartTime = pickupStartTime;
	}

	/**
	 * Mixes the same seven fields that equals compares, so equal orders hash alike. Each long is
	 * folded to an int by XOR-ing its high and low halves: cookId 0x100000005 gives
	 * (int)(0x100000005 ^ 1) = 4. A null string adds 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (cookId ^ (cookId >>> 32));
		result = prime * result + (int) (externalId ^ (externalId >>> 32));
		result = prime * result + externalStatusId;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + (int) (mealId ^ (mealId >>> 32));
		result = prime
				* result
				+ ((pickupStartTime == null) ? 0 : pickupStartTime.hashCode());
		result = prime * result + quantity;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes rather than using instanceof means an instance of a subclass is never
		// equal to a plain MealOrder.
		if (getClass() != obj.getClass())
			return false;
		MealOrder other = (MealOrder) obj;
		if (cookId != other.cookId)
			return false;
		if (externalId != other.externalId)
			return false;
		if (externalStatusId != other.externalStatusId)
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (mealId != other.mealId)
			return false;
		if (pickupStartTime == null) {
			if (other.pickupStartTime != null)
				return false;
		} else if (!pickupStartTime.equals(other.pickupStartTime))
			return false;
		if (quantity != other.quantity)
			return false;
		return true;
	}

}
