/*
 * Order exchanged as JSON: ids, items and a MOPrice. On output, getPayableAmount is the annotated
 * price getter, so price is written as a whole number of cents. On input, setPrice is the
 * annotated setter and reads price into a MOPrice object. getDisplayPrice passes the price's
 * display value through without entering JSON.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class MOOrder extends BaseModel implements Serializable {

    @JsonProperty("id")
    private String id;

    @JsonProperty("externalOrderId")
    private String externalOrderId;

    @JsonProperty("items")
    private List<MOOrderItem> items;

    public MOPrice getPrice() {
        return price;
    }

    @JsonProperty("price")
    public void setPrice(MOPrice price) {
        this.price = price;
    }

    private MOPrice price;


    public String getExternalOrderId() {
        return externalOrderId;
    }

    public void setExternalOrderId(String externalOrderId) {
        this.externalOrderId = externalOrderId;
    }

    public MOOrder() {}

    @JsonProperty("price")
    public Long getPayableAmount(){
        // Scales to cents and rounds rather than truncates: 9.99 × 100 is 998.9999999999999 in
        // double, which Math.round turns into 999, where a cast would give 998. The price must be
        // set, since a null price throws NullPointerException here.
        return Math.round(price.getAmount() * 100);
    }

    public List<MOOrderItem> getItems() {
        return items;
    }

    public void setItems(List<MOOrderItem> items) {
        this.items = items;
    }

    @JsonIgnore
    public double getDisplayPrice(){
        return price.getDisplayPrice();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
