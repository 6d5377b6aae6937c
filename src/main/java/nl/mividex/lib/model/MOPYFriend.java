package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of a wallet payment to a friend. The amount is in cents.
 */
public class MOPYFriend extends BaseModel {

    @JsonProperty("amount")
    private int amount;

    @JsonProperty("message")
    private String message;

    @JsonProperty("toAddress")
    private String toAddress;

    public MOPYFriend() {
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }
}
