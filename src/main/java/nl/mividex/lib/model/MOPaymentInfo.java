/*
 * Holds one payment of an order as Jackson maps it: each field is bound to the JSON key in its
 * @JsonProperty, and the getters and setters only read and write those fields, with no checks or
 * conversion. Every field is a boxed or reference type, so it stays null when its key is absent.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 支付信息
 */
public class MOPaymentInfo extends BaseModel {

    /**
     * 订单 ID
     */
    @JsonProperty("orderId")
    private Integer orderId;

    /**
     * 支付方式
     */
    @JsonProperty("type")
    private String type;

    /**
     * 总金额，eg：7.4
     */
    @JsonProperty("amount")
    private String amount;

    /**
     * 币种
     */
    @JsonProperty("currency")
    private String currency;

    /**
     * 金额明细列表
     */
    @JsonProperty("amountItems")
    private List<String> amountItems;

    /**
     * 支付参考号
     */
    @JsonProperty("referenceNumber")
    private String referenceNumber;

    /**
     * 支付状态，eg：PAID
     */
    @JsonProperty("currentPaymentStatus")
    private String currentPaymentStatus;

    /**
     * 支付地点
     */
    @JsonProperty("paymentLocation")
    private String paymentLocation;

    /**
     * Record id under the JSON key id; it is a separate Integer from orderId, and this class never
     * links the two.
     */
    @JsonProperty("id")
    private Integer id;

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The amount stays as the text received, for example "7.4"; unlike the cent-based money fields
     * of MOWallet, nothing here parses or scales it.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show up in this
     * object; null if never set.
     */
    public List<String> getAmountItems() {
        return amountItems;
    }

    public void setAmountItems(List<String> amountItems) {
        this.amountItems = amountItems;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    /**
     * Status text is passed through unchanged; nothing here limits it to known values such as
     * PAID.
     */
    public String getCurrentPaymentStatus() {
        return currentPaymentStatus;
    }

    public void setCurrentPaymentStatus(String currentPaymentStatus) {
        this.currentPaymentStatus = currentPaymentStatus;
    }

    public String getPaymentLocation() {
        return paymentLocation;
    }

    public void setPaymentLocation(String paymentLocation) {
        this.paymentLocation = paymentLocation;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
