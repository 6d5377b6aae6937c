/*
 * Jackson-mapped fuel station with an address, media, pumps, schedules, excluded payment providers
 * and display flags; unknown properties are ignored and getDbContentValues returns null. compareTo
 * orders stations by name for sorting lists, and sortPumps reorders the station's own pump list in
 * place by pump number.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.mividex.lib.paymentprovider.PaymentProvider;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FuelStation extends BaseEntity implements Comparable<FuelStation> {

	private static final long serialVersionUID = 4192502508545905057L;

	@JsonProperty("stationId")
	private String stationId;

	@JsonProperty("name")
	private String name;

	@JsonProperty("address")
	private Address address;

	@JsonProperty("medias")
	private List<Media> medias;

	@JsonProperty("pumps")
	private List<Pump> pumps;

	@JsonProperty("schedules")
	private List<Schedule> schedules;

	@JsonProperty("excludedPaymentProviders")
	private List<PaymentProvider> excludedPaymentProviders;

	@JsonProperty("open")
	private boolean open;

	@JsonProperty("discountMessage")
	private String discountMessage;

	@JsonProperty("showDiscount")
	private boolean showDiscount;

	@JsonProperty("showSocialSharing")
	private boolean showSocialSharing;

	@Override
	public ContentValues getDbContentValues() {
		return null;
	}

	public String getStationId() {
		return stationId;
	}

	public String getName() {
		return name;
	}

	public Address getAddress() {
		return address;
	}

	public List<Media> getMedias() {
		return medias;
	}

	public List<Pump> getPumps() {
		return pumps;
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public List<PaymentProvider> getExcludedPaymentProviders() {
		return excludedPaymentProviders;
	}

	public boolean isOpen() {
		return open;
	}

	public String getDiscountMessage() {
		return discountMessage;
	}

	public boolean showDiscount() {
		return showDiscount;
	}

	public boolean showSocialSharing() {
		return showSocialSharing;
	}

	/**
	 * Natural order is by name, A to Z ignoring case; stations without a name come last.
	 */
	@Override
	public int compareTo(FuelStation another) {
		// With null names, two nulls are equal, and a null name sorts after any named station.
		if (name == null || another.name == null) {
			return name == null ? (another.name == null ? 0 : 1) : -1;
		}
		// Case-insensitive, so "Alpha" and "alpha" compare equal, and "alpha" sorts before "Beta".
		return name.compareToIgnoreCase(another.name);
	}

	/**
	 * Orders the pumps by pump number, numerically when both numbers are numeric.
	 */
	public void sortPumps() {
		// A missing pumps key leaves the list null, and it is left as it is.
		if (pumps == null) {
			return;
		}
		// Sorts the same list object that getPumps returns, so callers holding it see the new
		// order.
		Collections.sort(pumps, new Comparator<Pump>() {
			@Override
			public int compare(Pump lhs, Pump rhs) {
				// Null numbers become empty strings, and surrounding spaces are trimmed before
				// comparing.
				String left = lhs.getPumpNumber() == null ? "" : lhs.getPumpNumber().trim();
				String right = rhs.getPumpNumber() == null ? "" : rhs.getPumpNumber().trim();
				// Compares numerically only when both sides have 1 to 9 digits, which always fits
				// in an int; for example "2" comes before "10".
				if (left.matches("\\d{1,9}") && right.matches("\\d{1,9}")) {
					return Integer.valueOf(left).compareTo(Integer.valueOf(right));
				}
				// Otherwise plain string order: an empty number comes first, and "10" sorts before
				// "2" and before "A1".
				return left.compareTo(right);
			}
		});
	}
}
