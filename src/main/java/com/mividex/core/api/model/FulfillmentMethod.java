/*
 * Describes one way an order can be fulfilled, read by Jackson with unknown JSON keys ignored,
 * plus an enum that maps display names to fulfillment types. Equality and hashing use active, the
 * extra-info list, id, priceAdjustment, type and targetScreen; label and deliveryMinimum are left
 * out, so two methods that differ only in those compare equal. getLabel falls back to type and
 * keeps that value. No database values are provided.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FulfillmentMethod extends BaseEntity {
    private static final long serialVersionUID = 4971778483302937360L;

    @JsonProperty("type")
    private String type;

    /**
     * The field name differs from the "extraInfo" key; Jackson binds by the annotation value, so
     * renaming the field leaves the JSON unchanged.
     */
    @JsonProperty("extraInfo")
    private List<FulfillmentExtraInfo> fulFillmentExtraInfo;

    @JsonProperty("active")
    private boolean active;

    @JsonProperty("priceAdjustment")
    private double priceAdjustment;

    @JsonProperty("id")
    private String id;

    @JsonProperty("label")
    private String label;

    @JsonProperty("targetScreen")
    private String targetScreen;

    @JsonProperty("deliveryMinimum")
    private double deliveryMinimum;

    @Override
    public ContentValues getDbContentValues() {
        return null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public double getPriceAdjustment() {
        return priceAdjustment;
    }

    public void setPriceAdjustment(double priceAdjustment) {
        this.priceAdjustment = priceAdjustment;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<FulfillmentExtraInfo> getFulFillmentExtraInfo() {
        return fulFillmentExtraInfo;
    }

    public void setFulFillmentExtraInfo(List<FulfillmentExtraInfo> fulFillmentExtraInfo) {
        this.fulFillmentExtraInfo = fulFillmentExtraInfo;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (active ? 1231 : 1237);
        result = prime * result + ((fulFillmentExtraInfo == null) ? 0 : fulFillmentExtraInfo.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        long temp;
        // Folds the 64 bits of the double into an int the way Double.hashCode does, matching the
        // bitwise comparison in equals.
        temp = Double.doubleToLongBits(priceAdjustment);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((targetScreen != null) ? targetScreen.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Using getClass rather than instanceof means a subclass instance never equals a
        // FulfillmentMethod, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        FulfillmentMethod other = (FulfillmentMethod) obj;
        if (active != other.active)
            return false;
        if (fulFillmentExtraInfo == null) {
            if (other.fulFillmentExtraInfo != null)
                return false;
        } else if (!fulFillmentExtraInfo.equals(other.fulFillmentExtraInfo))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        // Comparing raw bits makes NaN equal to NaN but 0.0 unequal to -0.0, consistent with
        // hashCode.
        if (Double.doubleToLongBits(priceAdjustment) != Double.doubleToLongBits(other.priceAdjustment))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        if (targetScreen == null) {
            if (other.targetScreen != null)
                return false;
        } else if (!targetScreen.equals(other.targetScreen))
            return false;

        return true;
    }

    public String getTargetScreen() {
        return targetScreen;
    }

    public void setTargetScreen(String targetScreen) {
        this.targetScreen = targetScreen;
    }

    public String getLabel() {
        // TextUtils.isEmpty treats both null and "" as empty; the fallback writes type into label,
        // so with label "" and type "DELIVERY" the first call stores "DELIVERY", which stays even
        // if type changes later.
        if (TextUtils.isEmpty(label)) {
            label = type;
        }
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getDeliveryMinimum() {
        return deliveryMinimum;
    }

    public void setDeliveryMinimum(double deliveryMinimum) {
        this.deliveryMinimum = deliveryMinimum;
    }

    public static enum FulfillmentMethodTypeEnum {
        PICKUP("Afhalen"), DELIVERY("Bezorgservice"), TABLE_SERVE("Bediening");
        /**
         * Filled by the static block below, which runs after all constants exist; display names
         * must stay unique or a later constant replaces an earlier one in the map.
         */
        private static Map<String, FulfillmentMethodTypeEnum> nameToEnumMapping = new HashMap<String, FulfillmentMethodTypeEnum>();
        private String name;

        static {
            for (FulfillmentMethodTypeEnum fulfillmentMethodTypeEnum : FulfillmentMethodTypeEnum.values()) {
                nameToEnumMapping.put(fulfillmentMethodTypeEnum.name, fulfillmentMethodTypeEnum);
            }
        }

        FulfillmentMethodTypeEnum(String name) {
            this.name = name;
        }

        /**
         * Returns the display string passed to the constructor, not the constant name that name()
         * gives.
         */
        public String getName() {
            return this.name;
        }

        /**
         * Looks up by display string only, so fromName("PICKUP") returns null while
         * fromName("Afhalen") returns PICKUP; unknown or null input also yields null.
         */
        public static FulfillmentMethodTypeEnum fromName(String name) {
            return nameToEnumMapping.get(name);
        }
    }
}
