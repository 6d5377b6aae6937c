/*
 * Pairs a list of merchants with a list of clusters from one JSON response; either list is null
 * when its key is missing, and the class is not Serializable.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchantClusterResponse {

	@JsonProperty("merchants")
	private List<Merchant> merchants;

	@JsonProperty("clusters")
	private List<Cluster> clusters;

	public List<Merchant> getMerchants() {
		return merchants;
	}

	public List<Cluster> getClusters() {
		return clusters;
	}
}
