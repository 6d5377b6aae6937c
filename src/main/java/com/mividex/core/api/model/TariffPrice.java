/*
 * Price subtype that Jackson fills with one extra, read-only type string from the JSON "type"
 * property.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TariffPrice extends Price {
    @JsonProperty("type")
    private String type;

    public TariffPrice() {
    }

    public String getType() {
        return type;
    }
}
