/*
 * Pairs a transaction id with a verification code for JSON exchange through Jackson; both are
 * plain strings, stored and returned as given.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MOVerify extends BaseModel {
    /**
     * 请求号
     */
    @JsonProperty("transactionId")
    private String transactionId;

    /**
     * 验证码
     */
    @JsonProperty("verifyCode")
    private String verifyCode;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
