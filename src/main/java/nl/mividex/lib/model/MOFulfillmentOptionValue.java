package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One filled-in field of a fulfillment group, e.g. label "Locatie" with its value.
 */
public class MOFulfillmentOptionValue extends BaseModel implements Serializable {

    @JsonProperty("orderFieldId")
    private String orderFieldId;

    @JsonProperty("orderFieldLabel")
    private String orderFieldLabel;

    @JsonProperty("value")
    private String value;

    public String getOrderFieldId() {
        return orderFieldId;
    }

    public String getOrderFieldLabel() {
        return orderFieldLabel;
    }

    public String getValue() {
        return value;
    }
}
