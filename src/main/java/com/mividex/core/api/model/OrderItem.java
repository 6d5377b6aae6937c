/*
 * Maps a cart line between JSON and a ContentValues row, in both directions. The Cursor
 * constructor copies the current row into ContentValues and hands it to createFromContentValue,
 * the reverse of getDbContentValues. Only id, name, productId, quantity and the two price amounts
 * make the round trip; discountPrice, options, product and eventId stay null after reading a row.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One cart line, from JSON or from a row of the orderItem table. Only the amounts of the prices
 * are stored in the table.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderItem extends BaseEntity {

	private static final long serialVersionUID = -7555909985716780960L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("productId")
	private String productId;

	@JsonProperty("quantity")
	private int quantity;

	@JsonProperty("salePrice")
	private Price salePrice;

	@JsonProperty("retailPrice")
	private Price retailPrice;

	@JsonProperty("discountPrice")
	private Price discountPrice;

	@JsonProperty("options")
	private List<ProductOption> options;

	@JsonProperty("product")
	private Product product;

	@JsonProperty("eventId")
	private String eventId;

	public OrderItem() {
	}

	/**
	 * The cursor must already sit on a row, since cursorRowToContentValues reads only the current
	 * position.
	 */
	public OrderItem(Cursor c) {
		ContentValues args = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, args);
		createFromContentValue(args);
	}

	@Override
	public ContentValues getDbContentValues() {
		ContentValues args = new ContentValues();
		args.put("id", id);
		args.put("name", name);
		args.put("productId", productId);
		args.put("quantity", quantity);
		// Stores only the amount, or null when there is no price; the rest of the Price object is
		// not kept.
		args.put("salePrice", salePrice != null ? salePrice.getAmount() : null);
		args.put("retailPrice", retailPrice != null ? retailPrice.getAmount() : null);
		return args;
	}

	private void createFromContentValue(ContentValues args) {
		id = args.getAsString("id");
		name = args.getAsString("name");
		productId = args.getAsString("productId");
		// A null quantity column leaves quantity at its default 0 instead of throwing on unboxing.
		Integer tmpInteger = args.getAsInteger("quantity");
		if (tmpInteger != null) {
			quantity = tmpInteger;
		}
		// Rebuilds a Price from the amount alone: a row with salePrice 4.5 yields a Price whose
		// amount is 4.5, other fields as Price() sets them.
		salePrice = priceFromAmount(args.getAsDouble("salePrice"));
		retailPrice = priceFromAmount(args.getAsDouble("retailPrice"));
	}

	/**
	 * Returns null for a null amount, so a missing column maps back to no price, matching what
	 * getDbContentValues wrote.
	 */
	private static Price priceFromAmount(Double amount) {
		if (amount == null) {
			return null;
		}
		Price price = new Price();
		price.setAmount(amount);
		return price;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getProductId() {
		return productId;
	}

	public int getQuantity() {
		return quantity;
	}

	public Price getSalePrice() {
		return salePrice;
	}

	public Price getRetailPrice() {
		return retailPrice;
	}

	public Price getDiscountPrice() {
		return discountPrice;
	}

	public List<ProductOption> getOptions() {
		return options;
	}

	public Product getProduct() {
		return product;
	}

	public String getEventId() {
		return eventId;
	}
}
