package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer to a payment or wallet charge. The amount is in cents; issuerUrl is the bank page of an
 * iDEAL payment.
 */
public class MOPaymentResponse extends BaseModel {

    @JsonProperty("transactionId")
    private String transactionId;

    @JsonProperty("amount")
    private long amount;

    @JsonProperty("issuerUrl")
    private String issuerUrl;

    public String getTransactionId() {
        return transactionId;
    }

    public long getAmount() {
        return amount;
    }

    public String getIssuerUrl() {
        return issuerUrl;
    }
}
