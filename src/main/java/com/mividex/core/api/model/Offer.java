/*
 * Common fields of a merchant offer, read polymorphically: the "type" value selects DeltaOffer,
 * BulkOffer, PercentageOffer or FromtoOffer. The type key is used only for that choice and has no
 * field of its own.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Static offer of a merchant. The "type" key picks the subclass; an offer without a known type
 * is read as a plain Offer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, defaultImpl = Offer.class, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
		// A new subclass needs an entry here, and its name must match the "type" value in the
		// JSON, or the element is read as a plain Offer.
		@JsonSubTypes.Type(value = DeltaOffer.class, name = "delta"),
		@JsonSubTypes.Type(value = BulkOffer.class, name = "bulk"),
		@JsonSubTypes.Type(value = PercentageOffer.class, name = "percentage"),
		@JsonSubTypes.Type(value = FromtoOffer.class, name = "fromto")
})
public class Offer implements Serializable {

	private static final long serialVersionUID = 6622216266985245546L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("title")
	private String title;

	@JsonProperty("description")
	private String description;

	@JsonProperty("image")
	private String image;

	@JsonProperty("terms")
	private String terms;

	// Parsed by the ObjectMapper's date handling; the getter returns this same mutable Date
	// instance.
	@JsonProperty("endDate")
	private Date endDate;

	@JsonProperty("benefits")
	private List<String> benefits;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getTerms() {
		return terms;
	}

	public Date getEndDate() {
		return endDate;
	}

	public List<String> getBenefits() {
		return benefits;
	}
}
