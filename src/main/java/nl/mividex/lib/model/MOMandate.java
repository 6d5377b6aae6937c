/*
 * Jackson model of a mandate keyed by a transaction id: its text, its type and a nullable required
 * flag, each behind a plain accessor pair.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MOMandate extends BaseModel {


    /**
     * No-argument constructor for Jackson.
     */
    public MOMandate() {

    }

    @JsonProperty("transactionId")
    private String transactionId;

    @JsonProperty("mandateText")
    private String mandateText;

    /**
     * Boxed Boolean, so a missing key leaves null rather than false; unboxing getMandateRequired
     * directly would throw NullPointerException.
     */
    @JsonProperty("mandateRequired")
    private Boolean mandateRequired;

    @JsonProperty("mandateType")
    private String mandateType;

    public String getMandateType() {
        return mandateType;
    }

    public void setMandateType(String mandateType) {
        this.mandateType = mandateType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getMandateText() {
        return mandateText;
    }

    public void setMandateText(String mandateText) {
        this.mandateText = mandateText;
    }

    public Boolean getMandateRequired() {
        return mandateRequired;
    }

    public void setMandateRequired(Boolean mandateRequired) {
        this.mandateRequired = mandateRequired;
    }
}
