/*
 * Describes one merchant category, read from JSON by Jackson or from a database row, and written
 * back as ContentValues for storage. The Cursor constructor copies the current row into
 * ContentValues and hands it to createFromContentValue, which reads the same keys that
 * getDbContentValues writes. The nested enum maps the text names of merchant types to constants.
 * Identity rests on id alone, and equals and hashCode ignore every other field.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class MerchantType extends BaseEntity {
	private static final long serialVersionUID = 2570651799307059531L;

	/**
	 * Each constant carries a lower-case text name, and fromName looks a constant up by that text,
	 * not by the Java constant name.
	 */
	public enum MerchantTypeEnum {
		SHOP("shop"), TB("thuisbezorgd"), CINEMA("cinema"), EVENT("events"), OFFERS(
				"offers"), PARKING("parking"), TA("thuisafgehaald"), WEB("web"),FUEL("fuelstation");
		private String name;

		private static Map<String, MerchantTypeEnum> nameToEnumMapping;

		private MerchantTypeEnum(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Looks up by the text passed to the constructor: "thuisbezorgd" gives TB while "TB" gives
		 * null. Unknown or null input also returns null.
		 */
		public static MerchantTypeEnum fromName(String name) {
			return nameToEnumMapping.get(name);
		}

		static {
			// The map is filled after all constants exist, because enum constants are created
			// before this block runs. For that reason the constructor cannot use the map.
			nameToEnumMapping = new HashMap<String, MerchantTypeEnum>();
			for (MerchantTypeEnum mte : MerchantTypeEnum.values()) {
				nameToEnumMapping.put(mte.name, mte);
			}
		}
	}

	@JsonProperty("id")
	private String id;
	@JsonProperty("type")
	private String type;
	@JsonProperty("name")
	private String name;
	@JsonProperty("image")
	private String image;
	@JsonProperty("count")
	private Integer count;
	@JsonProperty("isSingleProduct")
	private boolean isSingleProduct;
	@JsonProperty("tag")
	private String tag;
	@JsonProperty("active")
	private boolean active;
	@JsonProperty("messageTitle")
	private String messageTitle;
	@JsonProperty("messageBody")
	private String messageBody;

	@JsonProperty("displayOrder")
	private Integer displayOrder;

	/**
	 * isUpdated is neither written by getDbContentValues nor read from a row, so it lasts only on
	 * an object built from JSON or through the setter.
	 */
	@JsonProperty("isUpdated")
	private boolean isUpdated;
	/**
	 * Jackson skips userOrder, so it comes only from a database row or from the setter.
	 */
	@JsonIgnore
	private Integer userOrder;

	/**
	 * The cursor must already be positioned on a row, and only that row's columns are copied.
	 */
	public MerchantType(Cursor c) {

		getMerchantItemFromCursor(c);
	}

	public MerchantType() {
	}

	public boolean isUpdated() {
		return isUpdated;
	}

	public void setUpdated(boolean isUpdated) {
		this.isUpdated = isUpdated;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	/**
	 * Copies the cursor's current row into a fresh ContentValues keyed by column name, then parses
	 * it the same way as any other ContentValues.
	 */
	private void getMerchantItemFromCursor(Cursor c) {

		ContentValues args = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, args);
		createFromContentValue(args);

	}

	@Override
	public ContentValues getDbContentValues() {

		// Booleans are stored as 1 or 0, and null Integer fields are put as null values. The keys
		// match the names that createFromContentValue reads.
		ContentValues args = new ContentValues();
		args.put("id", id);
		args.put("name", name);
		args.put("image", image);
		args.put("count", count);
		args.put("userOrder", userOrder);
		args.put("displayOrder", displayOrder);
		args.put("type", type);
		args.put("isSingleProduct", isSingleProduct ? 1 : 0);
		args.put("tag", tag);
		args.put("messageBody", messageBody);
		args.put("messageTitle", messageTitle);
		args.put("active", active ? 1 : 0);

		return args;
	}

	/**
	 * Each field is overwritten only when its key is present with a non-null value, so a partial
	 * row leaves the other fields as they were.
	 */
	private void createFromContentValue(ContentValues args) {

		String tempString = args.getAsString("id");
		if (tempString != null) {
			id = tempString;
		}

		tempString = args.getAsString("name");
		if (tempString != null) {
			name = tempString;
		}

		tempString = args.getAsString("image");
		if (tempString != null) {
			image = tempString;
		}
		tempString = args.getAsString("type");
		if (tempString != null) {
			type = tempString;
		}
		Integer tmpInteger = args.getAsInteger("userOrder");
		if (tmpInteger != null) {
			userOrder = tmpInteger;
		}
		tmpInteger = args.getAsInteger("displayOrder");
		if (tmpInteger != null) {
			displayOrder = tmpInteger;
		}
		// Only the value 1 means true, and 0 or any other number gives false.
		tmpInteger = args.getAsInteger("active");
		if (tmpInteger != null) {
			active = tmpInteger == 1;
		}
		tmpInteger = args.getAsInteger("isSingleProduct");
		if (tmpInteger != null) {
			isSingleProduct = tmpInteger == 1;
		}
		tempString = args.getAsString("tag");
		if (tempString != null) {
			tag = tempString;
		}
		tempString = args.getAsString("messageBody");
		if (tempString != null) {
			messageBody = tempString;
		}
		tempString = args.getAsString("messageTitle");
		if (tempString != null) {
			messageTitle = tempString;
		}

		// A negative count such as -1 is ignored, and the field keeps its earlier value, which is
		// null on a new object. Values of 0 and above are taken.
		tmpInteger = args.getAsInteger("count");
		if (tmpInteger != null && tmpInteger > -1) {
			count = tmpInteger;
		}
	}

	/**
	 * Two instances with the same id are equal even if name, count or flags differ, and two with
	 * null ids are equal too.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MerchantType other = (MerchantType) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * Hashes only id, matching equals, so hash-based collections treat entries with the same id as
	 * one.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isSingleProduct() {
		return isSingleProduct;
	}

	public void setSingleProduct(boolean isSingleProduct) {
		this.isSingleProduct = isSingleProduct;
	}

	public String getMessageTitle() {
		return messageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	/**
	 * @return the displayOrder
	 */
	public Integer getDisplayOrder() {
		return displayOrder;
	}

	/**
	 * @param displayOrder
	 *            the displayOrder to set
	 */
	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	/**
	 * @return the userOrder
	 */
	public Integer getUserOrder() {
		return userOrder;
	}

	/**
	 * @param userOrder
	 *            the userOrder to set
	 */
	public void setUserOrder(Integer userOrder) {
		this.userOrder = userOrder;
	}

}
