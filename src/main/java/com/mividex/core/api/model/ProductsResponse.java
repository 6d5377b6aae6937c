/*
 * Top-level JSON reply carrying a list of products; getProducts returns null when the reply has no
 * products key.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductsResponse {

	@JsonProperty("products")
	private List<Product> products;

	public List<Product> getProducts() {
		return products;
	}
}
