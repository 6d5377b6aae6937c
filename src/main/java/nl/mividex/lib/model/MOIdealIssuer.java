/*
 * iDEAL bank choice with two constructors: the empty one lets Jackson fill all three values from
 * JSON, and the two-argument one builds an issuer in code.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A bank that can be chosen for an iDEAL payment.
 */
public class MOIdealIssuer extends BaseModel implements Serializable {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("imageURL")
    private String imageURL;

    public MOIdealIssuer() {
    }

    /**
     * imageURL stays null for an issuer built this way.
     */
    public MOIdealIssuer(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageURL() {
        return imageURL;
    }
}
