/*
 * Jackson model of one fulfillment group: its own id, an order id, its option values and a total
 * price, each behind a plain accessor pair.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class MOFulfillmentGroup extends BaseModel implements Serializable {

    @JsonProperty("orderId")
    private String orderId;

    @JsonProperty("id")
    private String id;

    /**
     * No default list is assigned, so this stays null when the JSON lacks the key.
     */
    @JsonProperty("fulfillmentOptionValues")
    private List<MOFulfillmentOptionValue> fulfillmentOptionValues;


    /**
     * Nested MOPrice object, filled by Jackson through that class's own mapping.
     */
    @JsonProperty("total")
    private MOPrice total;

    /**
     * Empty constructor required so Jackson can create the object before setting fields.
     */
    public MOFulfillmentGroup() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public MOPrice getTotal() {
        return total;
    }

    public void setTotal(MOPrice total) {
        this.total = total;
    }

    public List<MOFulfillmentOptionValue> getFulfillmentOptionValues() {
        return fulfillmentOptionValues;
    }

    public void setFulfillmentOptionValues(List<MOFulfillmentOptionValue> fulfillmentOptionValues) {
        this.fulfillmentOptionValues = fulfillmentOptionValues;
    }

}
