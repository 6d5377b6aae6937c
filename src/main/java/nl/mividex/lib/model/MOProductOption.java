package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * An option chosen for an ordered product; its value carries the name that is shown.
 */
public class MOProductOption extends BaseModel implements Serializable {

    @JsonProperty("value")
    private MOProductOptionValue value;

    public MOProductOptionValue getValue() {
        return value;
    }

    public static class MOProductOptionValue extends BaseModel implements Serializable {

        @JsonProperty("name")
        private String name;

        public String getName() {
            return name;
        }
    }
}
