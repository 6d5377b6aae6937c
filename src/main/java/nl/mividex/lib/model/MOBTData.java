package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Braintree data for card and PayPal payments: the client token and the saved cards.
 */
public class MOBTData extends BaseModel {

    @JsonProperty("token")
    private String token;

    /**
     * Stays empty, not null, when the server sends no cards.
     */
    @JsonProperty("creditCards")
    private List<BTCreditCard> creditCards = new ArrayList<>();

    public String getToken() {
        return token;
    }

    public List<BTCreditCard> getCreditCards() {
        return creditCards;
    }
}
