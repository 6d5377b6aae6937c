/*
 * Models a cart or order from the server: merchant ids, status, line items, three price totals,
 * fulfillment choices and the location it belongs to. merchantType is the only field not read from
 * JSON; it is filled through setMerchantType. Setters let id, order number, status and total be
 * changed after parsing. Like the other BaseEntity models here it gives null database values,
 * whereas OrderItem supplies values for its own table rows.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Shopping cart as the server returns it, and the order it becomes at checkout.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order extends BaseEntity {

	private static final long serialVersionUID = -6754987204799822497L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("merchantId")
	private String merchantId;

	/**
	 * A String id; nothing in this class converts it to the merchantType enum, so that field stays
	 * null until set from outside.
	 */
	@JsonProperty("merchantTypeId")
	private String merchantTypeId;

	@JsonProperty("orderNumber")
	private String orderNumber;

	@JsonProperty("externalId")
	private String externalId;

	@JsonProperty("status")
	private String status;

	@JsonProperty("cartModifiedMessage")
	private String cartModifiedMessage;

	@JsonProperty("orderItems")
	private List<OrderItem> orderItems;

	/**
	 * Each Price total is null when its key is absent; none is computed from orderItems here.
	 */
	@JsonProperty("total")
	private Price total;

	@JsonProperty("totalDiscount")
	private Price totalDiscount;

	@JsonProperty("totalShipping")
	private Price totalShipping;

	/**
	 * fulfillmentMethods and fulfillmentGroups are separate lists taken as sent; each is null when
	 * its key is missing.
	 */
	@JsonProperty("fulfillmentMethods")
	private List<FulfillmentMethod> fulfillmentMethods;

	@JsonProperty("fulfillmentGroups")
	private List<FulfillmentGroup> fulfillmentGroups;

	@JsonProperty("location")
	private OrderLocation location;

	/**
	 * Set on the device from merchantTypeId.
	 */
	@JsonIgnore
	private MerchantType.MerchantTypeEnum merchantType;

	/**
	 * Returns null rather than values, so an Order cannot be written as a row through this method.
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

	public String getMerchantId() {
		return merchantId;
	}

	public String getMerchantTypeId() {
		return merchantTypeId;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCartModifiedMessage() {
		return cartModifiedMessage;
	}

	public List<OrderItem> getOrderItems() {
		return orderItems;
	}

	public Price getTotal() {
		return total;
	}

	public void setTotal(Price total) {
		this.total = total;
	}

	public Price getTotalDiscount() {
		return totalDiscount;
	}

	public Price getTotalShipping() {
		return totalShipping;
	}

	public List<FulfillmentMethod> getFulfillmentMethods() {
		return fulfillmentMethods;
	}

	public List<FulfillmentGroup> getFulfillmentGroups() {
		return fulfillmentGroups;
	}

	public OrderLocation getLocation() {
		return location;
	}

	public MerchantType.MerchantTypeEnum getMerchantType() {
		return merchantType;
	}

	public void setMerchantType(MerchantType.MerchantTypeEnum merchantType) {
		this.merchantType = merchantType;
	}

	/**
	 * The merchant (or event) the cart belongs to; address is one line of text.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class OrderLocation implements Serializable {

		private static final long serialVersionUID = -7949466609298433042L;

		@JsonProperty("id")
		private String id;

		@JsonProperty("name")
		private String name;

		@JsonProperty("imageUrl")
		private String imageUrl;

		@JsonProperty("address")
		private String address;

		/**
		 * Primitive, so a missing "isOpen" reads as false, the same as a closed location.
		 */
		@JsonProperty("isOpen")
		private boolean isOpen;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getAddress() {
			return address;
		}

		public boolean isOpen() {
			return isOpen;
		}
	}
}
