/*
 * Moves loyalty cards between three forms: JSON through Jackson, a database row through
 * getDbContentValues, and back from a Cursor through the Cursor constructor and
 * createFromContentValue. Both database mappings use the same column keys, so they must change
 * together. The template id, name and images come only from JSON and are lost on a database round
 * trip.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A loyalty card, or a card template when read from the template list. Cards are kept in the
 * "loyaltycard" table; the template fields are not stored there.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoyaltyCard extends BaseEntity {

	private static final long serialVersionUID = 6875306897468370566L;

	/**
	 * Primitive long, so a missing id reads as 0.
	 */
	@JsonProperty("id")
	private long id;

	@JsonProperty("title")
	private String title;

	/**
	 * The card number; the server calls it "barcode", as in the card the app sends.
	 */
	@JsonProperty("barcode")
	private String customerId;

	@JsonProperty("description")
	private String description;

	@JsonProperty("frontImage")
	private String frontImage;

	@JsonProperty("backImage")
	private String backImage;

	@JsonProperty("icon")
	private String icon;

	@JsonProperty("barcodeType")
	private String barcodeType;

	@JsonProperty("loyaltyCardTemplateId")
	private long templateId;

	@JsonProperty("templateName")
	private String templateName;

	@JsonProperty("templateFrontImage")
	private String templateFrontImage;

	@JsonProperty("templateLogoImage")
	private String templateLogoImage;

	public LoyaltyCard() {
	}

	/**
	 * Reads the row the cursor is on.
	 */
	public LoyaltyCard(Cursor c) {
		// Copies the cursor's current row into ContentValues so that one method handles the stored
		// form; the cursor must already be positioned on a row.
		ContentValues args = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, args);
		createFromContentValue(args);
	}

	@Override
	public ContentValues getDbContentValues() {
		ContentValues args = new ContentValues();
		// Column keys differ from the JSON names: the card number goes to "customerId" and the
		// icon to "logoimage".
		args.put("id", id);
		args.put("title", title);
		args.put("customerId", customerId);
		args.put("description", description);
		args.put("frontimage", frontImage);
		args.put("backimage", backImage);
		args.put("logoimage", icon);
		args.put("barcodeType", barcodeType);
		return args;
	}

	private void createFromContentValue(ContentValues args) {
		// A null id, from a missing column or a null value, leaves id at its current value (0 for
		// a new card) instead of failing on unboxing.
		Long tempLong = args.getAsLong("id");
		if (tempLong != null) {
			id = tempLong;
		}
		// Missing columns give null strings, so a partial row still builds a card.
		title = args.getAsString("title");
		customerId = args.getAsString("customerId");
		description = args.getAsString("description");
		frontImage = args.getAsString("frontimage");
		backImage = args.getAsString("backimage");
		icon = args.getAsString("logoimage");
		barcodeType = args.getAsString("barcodeType");
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy from Object.clone made public, so the copy shares the same String
		// references; it throws CloneNotSupportedException unless the class hierarchy implements
		// Cloneable.
		return super.clone();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFrontImage() {
		return frontImage;
	}

	public String getBackImage() {
		return backImage;
	}

	public String getIcon() {
		return icon;
	}

	public String getBarcodeType() {
		return barcodeType;
	}

	public long getTemplateId() {
		return templateId;
	}

	/**
	 * The template id can be set, but getDbContentValues does not store it.
	 */
	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getTemplateFrontImage() {
		return templateFrontImage;
	}

	public String getTemplateLogoImage() {
		return templateLogoImage;
	}
}
