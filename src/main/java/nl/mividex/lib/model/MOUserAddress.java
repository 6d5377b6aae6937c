/*
 * Read-only lookup result that Jackson fills from JSON and that has getters only. The city comes
 * in place, not city as in MOProfileAddress, so copying into a profile address means calling
 * setCity(getPlace()).
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An address found by post code and house number.
 */
public class MOUserAddress extends BaseModel {

    @JsonProperty("street")
    private String street;

    @JsonProperty("number")
    private String number;

    @JsonProperty("postCode")
    private String postCode;

    @JsonProperty("place")
    private String place;

    public String getStreet() {
        return street;
    }

    public String getNumber() {
        return number;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getPlace() {
        return place;
    }
}
