/*
 * Past order as received in JSON: status, creation date, line items, attributes, payments,
 * fulfillment groups and price totals, plus a local selection flag. Jackson fills each field from
 * its JsonProperty key, and every list and price stays null when its key is missing.
 * getAttributeValueForAttributeType looks up one order attribute by name and falls back to an
 * empty string.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * History model of an order to be returned
 */
public class MOHistory extends BaseModel implements Serializable {

    @JsonProperty("id")
    private String id;

    /**
     * status and statusCode come from separate keys; the class stores both as received without
     * relating them.
     */
    @JsonProperty("status")
    private String status;

    /**
     * Jackson turns the creationDate value into a java.util.Date using whatever date settings the
     * mapper has.
     */
    @JsonProperty("creationDate")
    private Date creationDate;

    @JsonProperty(value = "orderItems")
    private List<MOHistoryOrderItem> orderItems;

    @JsonProperty(value = "orderAttributes")
    private List<MOOrderAttribute> orderAttributes;

    @JsonProperty(value = "paymentInfos")
    private List<MOPaymentInfo> paymentInfos;

    /**
     * Tax, shipping, subtotal, total and discount are separate MOPrice values; nothing here checks
     * that they add up.
     */
    @JsonProperty(value = "totalTax")
    private MOPrice totalTax;

    @JsonProperty(value = "totalShipping")
    private MOPrice totalShipping;

    @JsonProperty(value = "subTotal")
    private MOPrice subTotal;

    @JsonProperty(value = "total")
    private MOPrice total;

    @JsonProperty(value = "merchantId")
    private String merchantId;

    /**
     * Kept as a raw string; no mapping to status or statusCode happens in this class.
     */
    @JsonProperty(value = "externalStatusId")
    private String externalStatusId;

    @JsonProperty(value = "merchantTypeId")
    private String merchantTypeId;

    @JsonProperty(value = "totalDiscount")
    private MOPrice totalDiscount;

    @JsonProperty(value = "orderNumber")
    private String orderNumber;

    @JsonProperty(value = "location")
    private MOOrderLocation location;

    @JsonProperty(value = "fulfillmentGroups")
    private List<MOFulfillmentGroup> fulfillmentGroups;

    @JsonProperty(value = "statusCode")
    private String statusCode;

    /**
     * Local-only state: JsonIgnore keeps it out of JSON, so after every parse it holds the
     * primitive default false.
     */
    @JsonIgnore
    private boolean isSelected;

    /**
     * No-argument constructor used by Jackson before it populates the fields.
     */
    public MOHistory() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<MOHistoryOrderItem> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(List<MOHistoryOrderItem> orderItems) {
        this.orderItems = orderItems;
    }

    public MOPrice getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(MOPrice totalTax) {
        this.totalTax = totalTax;
    }

    public MOPrice getTotalShipping() {
        return totalShipping;
    }

    public void setTotalShipping(MOPrice totalShipping) {
        this.totalShipping = totalShipping;
    }

    public MOPrice getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(MOPrice subTotal) {
        this.subTotal = subTotal;
    }

    public MOPrice getTotal() {
        return total;
    }

    public void setTotal(MOPrice total) {
        this.total = total;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getExternalStatusId() {
        return externalStatusId;
    }

    public void setExternalStatusId(String externalStatusId) {
        this.externalStatusId = externalStatusId;
    }

    public String getMerchantTypeId() {
        return merchantTypeId;
    }

    public void setMerchantTypeId(String merchantTypeId) {
        this.merchantTypeId = merchantTypeId;
    }

    public MOPrice getTotalDiscount() {
        return totalDiscount;
    }

    public void setTotalDiscount(MOPrice totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public MOOrderLocation getLocation() {
        return location;
    }

    public void setLocation(MOOrderLocation location) {
        this.location = location;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public List<MOFulfillmentGroup> getFulfillmentGroups() {
        return fulfillmentGroups;
    }

    public void setFulfillmentGroups(List<MOFulfillmentGroup> fulfillmentGroups) {
        this.fulfillmentGroups = fulfillmentGroups;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public List<MOOrderAttribute> getOrderAttributes() {
        return orderAttributes;
    }

    public List<MOPaymentInfo> getPaymentInfos() {
        return paymentInfos;
    }

    public void setPaymentInfos(List<MOPaymentInfo> paymentInfos) {
        this.paymentInfos = paymentInfos;
    }

    public void setOrderAttributes(List<MOOrderAttribute> orderAttributes) {
        this.orderAttributes = orderAttributes;
    }

    /**
     * Linear scan for the first attribute whose name equals type.getName() ignoring case,
     * returning that attribute's value. Example: with attributes [("Table","12")] and a type whose
     * getName() gives "table", the result is "12". Later duplicates with the same name are never
     * reached.
     */
    public String getAttributeValueForAttributeType(MOOrderAttribute.MOOrderAttributeType type) {
        // A missing orderAttributes key leaves the list null, so the method goes straight to the
        // empty-string result.
        if(this.orderAttributes != null) {
            for (MOOrderAttribute moOrderAttribute : getOrderAttributes()) {
                if (moOrderAttribute.getName().equalsIgnoreCase(type.getName())) {
                    return moOrderAttribute.getValue();
                }
            }
        }
        // An empty string, not null, marks that nothing matched, so callers get a usable String
        // either way.
        return "";
    }

}
