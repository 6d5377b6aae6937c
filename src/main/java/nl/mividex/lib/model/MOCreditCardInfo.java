/*
 * Card payment details for Jackson: a payment nonce or saved alias, the CVC, device data, an
 * alias-saving flag and a masked number, each behind a plain accessor pair.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MOCreditCardInfo extends BaseModel {

    @JsonProperty("paymentNonce")
    private String paymentNonce;

    @JsonProperty("ccAlias")
    private String ccAlias;

    /**
     * Written and read under the short key cvc rather than the field name.
     */
    @JsonProperty("cvc")
    private String creditCardCvc;


    @JsonProperty("deviceData")
    private String deviceData;


    /**
     * Boxed Boolean, so a missing key stays null instead of false; isSaveAlias can return null,
     * and unboxing that would throw NullPointerException.
     */
    @JsonProperty("saveAlias")
    private Boolean saveAlias;


    @JsonProperty("maskedNumber")
    private String maskedNumber;

    /**
     * The no-argument constructor lets Jackson create the object before it fills the fields.
     */
    public MOCreditCardInfo() {

    }

    public String getPaymentNonce() {
        return paymentNonce;
    }

    public void setPaymentNonce(String paymentNonce) {
        this.paymentNonce = paymentNonce;
    }

    public String getCcAlias() {
        return ccAlias;
    }

    public void setCcAlias(String ccAlias) {
        this.ccAlias = ccAlias;
    }

    public String getCreditCardCvc() {
        return creditCardCvc;
    }

    public void setCreditCardCvc(String creditCardCvc) {
        this.creditCardCvc = creditCardCvc;
    }

    public String getDeviceData() {
        return deviceData;
    }

    public void setDeviceData(String deviceData) {
        this.deviceData = deviceData;
    }

    public Boolean isSaveAlias() {
        return saveAlias;
    }

    public void setSaveAlias(Boolean saveAlias) {
        this.saveAlias = saveAlias;
    }

    public String getMaskedNumber() {
        return maskedNumber;
    }

    public void setMaskedNumber(String maskedNumber) {
        this.maskedNumber = maskedNumber;
    }

}
