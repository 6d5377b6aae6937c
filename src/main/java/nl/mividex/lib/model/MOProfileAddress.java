/*
 * Mutable profile address that Jackson fills from JSON and writes back, with a plain string getter
 * and setter for each value and no checks. MOUser.getProgressInPercentage counts the first address
 * as filled only when street, number, postCode and city are all non-empty.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * An address of the user's profile. A null id means the address is new.
 */
public class MOProfileAddress extends BaseModel implements Serializable {

    @JsonProperty("id")
    private String id;

    @JsonProperty("street")
    private String street;

    @JsonProperty("number")
    private String number;

    @JsonProperty("postCode")
    private String postCode;

    @JsonProperty("city")
    private String city;

    /**
     * Not checked by MOUser's profile progress, so it may stay null or empty.
     */
    @JsonProperty("addition")
    private String addition;

    public MOProfileAddress() {
    }

    public String getId() {
        return id;
    }

    /**
     * Passing null here marks the address as new again.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddition() {
        return addition;
    }

    public void setAddition(String addition) {
        this.addition = addition;
    }
}
