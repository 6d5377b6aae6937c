/*
 * Maps one ordered line of a history order from JSON: its name, category and product ids,
 * quantity, three prices, the chosen options and a nested product whose media list gives image
 * URLs. No field has a default, so lists and prices are null when the JSON leaves them out, and
 * quantity is 0. The two nested static classes are mapped the same way and only expose getters.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * An item of an order in the order history.
 */
public class MOHistoryOrderItem extends BaseModel implements Serializable {

    @JsonProperty("name")
    private String name;

    @JsonProperty("categoryId")
    private String categoryId;

    @JsonProperty("productId")
    private String productId;

    @JsonProperty("quantity")
    private int quantity;

    /**
     * Each price is an MOPrice in whole currency units, and its getDisplayPrice rounds to cents.
     */
    @JsonProperty("retailPrice")
    private MOPrice retailPrice;

    @JsonProperty("salePrice")
    private MOPrice salePrice;

    @JsonProperty("discountPrice")
    private MOPrice discountPrice;

    /**
     * Each option's shown name is reached through getValue().getName().
     */
    @JsonProperty("options")
    private List<MOProductOption> options;

    @JsonProperty("product")
    private MOHistoryProduct product;

    public String getName() {
        return name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getProductId() {
        return productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public MOPrice getRetailPrice() {
        return retailPrice;
    }

    public MOPrice getSalePrice() {
        return salePrice;
    }

    public MOPrice getDiscountPrice() {
        return discountPrice;
    }

    public List<MOProductOption> getOptions() {
        return options;
    }

    public MOHistoryProduct getProduct() {
        return product;
    }

    /**
     * The ordered product, as far as the history shows it: its images.
     */
    public static class MOHistoryProduct extends BaseModel implements Serializable {

        @JsonProperty("media")
        private List<MOHistoryMedia> media;

        public List<MOHistoryMedia> getMedia() {
            return media;
        }
    }

    /**
     * One image of the ordered product; only its url is mapped.
     */
    public static class MOHistoryMedia extends BaseModel implements Serializable {

        @JsonProperty("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
