/*
 * Offer variant that adds a single BigDecimal, read from the JSON field "delta".
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class DeltaOffer extends Offer{

    private static final long serialVersionUID = -8976565571459991047L;

    @JsonProperty("delta")
    private BigDecimal delta;

    public BigDecimal getDelta() {
        return delta;
    }

    public void setDelta(BigDecimal delta) {
        this.delta = delta;
    }
}
