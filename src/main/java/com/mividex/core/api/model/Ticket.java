/*
 * A ticket is read either from JSON through Jackson or from a database row through the Cursor
 * constructor, and written back to a row by getDbContentValues. The nested event and its venue are
 * flattened into columns of the same row, and createFromContentValue rebuilds them from those
 * columns, so the keys written and the keys read must stay identical for a round trip to keep
 * every field.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * A bought ticket, from JSON or from a row of the tickets table. date is "dd-MM-yy"; barcode is a
 * Base64 image, used when there is no code to encode as barcodeType. A ticket without event is a
 * plain merchant ticket.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket extends BaseEntity {

	private static final long serialVersionUID = -6332882647913539499L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("orderId")
	private String orderId;

	@JsonProperty("merchantId")
	private String merchantId;

	@JsonProperty("merchantName")
	private String merchantName;

	@JsonProperty("summary")
	private String summary;

	@JsonProperty("date")
	private String date;

	@JsonProperty("time")
	private String time;

	@JsonProperty("barcode")
	private String barcode;

	@JsonProperty("barcodeType")
	private String barcodeType;

	@JsonProperty("section")
	private String section;

	@JsonProperty("seat")
	private String seat;

	@JsonProperty("type")
	private String type;

	@JsonProperty("messages")
	private String messages;

	@JsonProperty("code")
	private String code;

	@JsonProperty("used")
	private boolean used;

	@JsonProperty("imageUrl")
	private String imageUrl;

	@JsonProperty("ticketInfo")
	private String ticketInfo;

	@JsonProperty("event")
	private TicketEvent event;

	public Ticket() {
	}

	/**
	 * The cursor must already be on a row; cursorRowToContentValues copies non-blob columns as
	 * strings, which the getAs calls below convert back to numbers.
	 */
	public Ticket(Cursor c) {
		ContentValues args = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, args);
		createFromContentValue(args);
	}

	/**
	 * Row for the tickets table; columns left out are simply absent from the ContentValues, so an
	 * insert leaves them to the table's defaults.
	 */
	@Override
	public ContentValues getDbContentValues() {
		ContentValues args = new ContentValues();
		args.put("id", id);
		args.put("orderId", orderId);
		args.put("merchantId", merchantId);
		args.put("merchantName", merchantName);
		args.put("summary", summary);
		args.put("date", date);
		args.put("time", time);
		args.put("barcode", barcode);
		args.put("barcodeType", barcodeType);
		args.put("section", section);
		args.put("seat", seat);
		args.put("type", type);
		args.put("messages", messages);
		args.put("code", code);
		// SQLite has no boolean type, so used becomes 1 or 0.
		args.put("used", used ? 1 : 0);
		args.put("imageUrl", imageUrl);
		args.put("ticketInfo", ticketInfo);
		// Without an event, none of the event or venue columns are set, and reading the row back
		// leaves event null.
		if (event != null) {
			args.put("eventId", event.id);
			args.put("eventName", event.name);
			args.put("performanceName", event.performanceName);
			if (event.startDateTime != null) {
				// The start time is stored as epoch milliseconds; a null date writes no column and
				// reads back as null.
				args.put("startDateTime", event.startDateTime.getTime());
			}
			TicketEventLocation location = event.ticketEventLocation;
			if (location != null) {
				// The venue name goes in the column name, distinct from eventName and
				// merchantName.
				args.put("name", location.name);
				args.put("street", location.street);
				args.put("houseNumber", location.houseNumber);
				args.put("city", location.city);
				args.put("location", location.location);
			}
		}
		return args;
	}

	private void createFromContentValue(ContentValues args) {
		id = args.getAsString("id");
		orderId = args.getAsString("orderId");
		merchantId = args.getAsString("merchantId");
		merchantName = args.getAsString("merchantName");
		summary = args.getAsString("summary");
		date = args.getAsString("date");
		time = args.getAsString("time");
		barcode = args.getAsString("barcode");
		barcodeType = args.getAsString("barcodeType");
		section = args.getAsString("section");
		seat = args.getAsString("seat");
		type = args.getAsString("type");
		messages = args.getAsString("messages");
		code = args.getAsString("code");
		// getAsInteger gives null for a missing or null column, so used is true only for the value
		// 1; 2 or any other number reads as false.
		Integer tmpInteger = args.getAsInteger("used");
		used = tmpInteger != null && tmpInteger == 1;
		imageUrl = args.getAsString("imageUrl");
		ticketInfo = args.getAsString("ticketInfo");

		// The event is rebuilt only when eventId holds a value; a ticket stored with an event
		// whose id was null comes back without one.
		String eventId = args.getAsString("eventId");
		if (eventId != null) {
			event = new TicketEvent();
			event.id = eventId;
			event.name = args.getAsString("eventName");
			event.performanceName = args.getAsString("performanceName");
			Long startMillis = args.getAsLong("startDateTime");
			if (startMillis != null) {
				event.startDateTime = new Date(startMillis);
			}
			// A venue object is always created along with the event, so a row whose venue columns
			// are empty yields a location with all-null fields rather than null.
			TicketEventLocation location = new TicketEventLocation();
			location.name = args.getAsString("name");
			location.street = args.getAsString("street");
			location.houseNumber = args.getAsString("houseNumber");
			location.city = args.getAsString("city");
			location.location = args.getAsString("location");
			event.ticketEventLocation = location;
		}
	}

	public String getId() {
		return id;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getSummary() {
		return summary;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getBarcodeType() {
		return barcodeType;
	}

	public String getSection() {
		return section;
	}

	public String getSeat() {
		return seat;
	}

	public String getType() {
		return type;
	}

	public String getCode() {
		return code;
	}

	public boolean isUsed() {
		return used;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getTicketInfo() {
		return ticketInfo;
	}

	public TicketEvent getEvent() {
		return event;
	}

	/**
	 * The fields are private but Ticket reads and writes them directly, as Java allows an
	 * enclosing class to, which is how the database row fills them without setters.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class TicketEvent implements Serializable {

		private static final long serialVersionUID = 2340505359216225609L;

		@JsonProperty("id")
		private String id;

		@JsonProperty("name")
		private String name;

		@JsonProperty("performanceName")
		private String performanceName;

		/**
		 * Jackson fills this Date from the JSON value; the database copy holds its getTime
		 * milliseconds.
		 */
		@JsonProperty("startDateTime")
		private Date startDateTime;

		@JsonProperty("ticketEventLocation")
		private TicketEventLocation ticketEventLocation;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getPerformanceName() {
			return performanceName;
		}

		public TicketEventLocation getTicketEventLocation() {
			return ticketEventLocation;
		}
	}

	/**
	 * Venue of the event; location is "lat,lon".
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class TicketEventLocation implements Serializable {

		private static final long serialVersionUID = 5859247153531266980L;

		@JsonProperty("name")
		private String name;

		@JsonProperty("street")
		private String street;

		@JsonProperty("houseNumber")
		private String houseNumber;

		@JsonProperty("city")
		private String city;

		/**
		 * Kept as a single string; no split into latitude and longitude happens here.
		 */
		@JsonProperty("location")
		private String location;

		public String getName() {
			return name;
		}

		public String getStreet() {
			return street;
		}

		public String getCity() {
			return city;
		}

		public String getLocation() {
			return location;
		}
	}
}
