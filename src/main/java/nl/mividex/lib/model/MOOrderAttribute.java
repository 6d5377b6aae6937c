package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A name/value pair attached to a history order, e.g. the pump number of a fuel order.
 */
public class MOOrderAttribute extends BaseModel implements Serializable {

    @JsonProperty("name")
    private String name;

    @JsonProperty("value")
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The attributes the app reads; getName() is the attribute name as sent by the server.
     */
    public enum MOOrderAttributeType {
        FUEL_IN_ML, FUEL_UNIT_PRICE_IN_MILS, FUEL_VAT_IN_CENTS, PUMP_NUMBER;

        public String getName() {
            return name();
        }
    }
}
