package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Status of a payment (SUCCESS, PENDING, ...) or the answer to a wallet account update, which
 * says whether the change must be confirmed with a verification code.
 */
public class MOTransactionStatus extends BaseModel {

    @JsonProperty("transactionId")
    private String transactionId;

    @JsonProperty("status")
    private String status;

    @JsonProperty("verifyRequired")
    private Boolean verifyRequired;

    public String getTransactionId() {
        return transactionId;
    }

    public String getStatus() {
        return status;
    }

    public Boolean getVerifyRequired() {
        return verifyRequired;
    }
}
