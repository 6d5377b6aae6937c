/*
 * Payment request for an order: one slot each for credit card, charge card, iDEAL and PayPal
 * details, plus a payment method, description, location and price. Nothing in the class ties
 * paymentMethod to which info slot is filled or limits how many slots are set. As in MOOrder,
 * price is written to JSON as whole cents from getPayableAmount and read back into a MOPrice
 * through setPrice.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MOPayment extends BaseModel {


    @JsonProperty(value = "creditCardInfo")
    private MOCreditCardInfo creditCardInfo;

    @JsonProperty(value = "chargeCardInfo")
    private MOChargeCardInfo chargeCardInfo;

    @JsonProperty(value = "idealInfo")
    private MOIdealInfo idealInfo;

    @JsonProperty(value = "paypalInfo")
    private MOPayPalInfo payPalInfo;

    @JsonProperty(value = "orderId")
    private String orderId;

    /**
     * A free-form string; the class does not check it against the info objects.
     */
    @JsonProperty(value = "paymentMethod")
    private String paymentMethod;

    @JsonProperty(value = "description")
    private String description;

    /**
     * A plain string here, unlike the MOOrderLocation object used by MOHistory.
     */
    @JsonProperty(value = "location")
    private String location;

    /**
     * Has no field annotation; JSON access goes through the annotated getPayableAmount and
     * setPrice.
     */
    private MOPrice price;

    /**
     * No-argument constructor for Jackson.
     */
    public MOPayment() {

    }

    public MOCreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    public void setCreditCardInfo(MOCreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }

    public MOIdealInfo getIdealInfo() {
        return idealInfo;
    }

    public void setIdealInfo(MOIdealInfo idealInfo) {
        this.idealInfo = idealInfo;
    }

    public MOPayPalInfo getPayPalInfo() {
        return payPalInfo;
    }

    public void setPayPalInfo(MOPayPalInfo payPalInfo) {
        this.payPalInfo = payPalInfo;
    }

    public MOChargeCardInfo getChargeCardInfo() {
        return chargeCardInfo;
    }

    public void setChargeCardInfo(MOChargeCardInfo chargeCardInfo) {
        this.chargeCardInfo = chargeCardInfo;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    @JsonProperty("price")
    public Long getPayableAmount(){
        // A null price serializes as 0 instead of throwing. Otherwise the amount × 100 is rounded,
        // e.g. 19.95 gives 1994.9999999999998 in double, which rounds to 1995. The int 0 and the
        // long from Math.round are promoted to long and boxed as Long.
        return price == null ? 0 : Math.round(price.getAmount() * 100);
    }

    public MOPrice getPrice() {
        return price;
    }

    /**
     * Deserialization entry for the price key, storing the nested MOPrice that getPayableAmount
     * later converts.
     */
    @JsonProperty("price")
    public void setPrice(MOPrice price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
