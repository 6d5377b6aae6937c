package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wallet account settings: the bank account and automatic top-up (amount in cents, weekly or
 * monthly). The same object carries a new e-mail address or mobile number to verify. Values left
 * null are not changed.
 */
public class MOWalletSetting extends BaseModel {

    @JsonProperty("accountNumber")
    private String accountNumber;

    @JsonProperty("amount")
    private Long amount;

    @JsonProperty("monthly")
    private Boolean monthly;

    @JsonProperty("autoCharge")
    private Boolean autoCharge;

    @JsonProperty("email")
    private String email;

    @JsonProperty("mobileNumber")
    private String mobileNumber;

    @JsonProperty("errorCode")
    private String errorCode;

    @JsonProperty("errorMessage")
    private String errorMessage;

    public MOWalletSetting() {
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public Boolean isMonthly() {
        return monthly;
    }

    public void setMonthly(boolean monthly) {
        this.monthly = monthly;
    }

    public Boolean isAutoCharge() {
        return autoCharge;
    }

    public void setAutoCharge(boolean autoCharge) {
        this.autoCharge = autoCharge;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
