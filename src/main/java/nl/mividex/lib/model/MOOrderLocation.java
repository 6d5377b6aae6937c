package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The merchant or station where a history order was placed.
 */
public class MOOrderLocation extends BaseModel implements Serializable {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("address")
    private String address;

    @JsonProperty("imageUrl")
    private String imageUrl;

    /**
     * Whether the location can be opened as a merchant page from the order details.
     */
    @JsonProperty("clickable")
    private boolean clickable;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isClickable() {
        return clickable;
    }
}
