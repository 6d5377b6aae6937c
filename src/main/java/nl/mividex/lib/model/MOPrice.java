package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import nl.mividex.lib.interfaces.CurrencyAmount;

/**
 * An amount of money in whole currency units (e.g. 7.40) with its currency code.
 */
public class MOPrice extends BaseModel implements CurrencyAmount, Serializable {

    @JsonProperty("amount")
    private Double amount;

    @JsonProperty("currency")
    private String currency;

    public MOPrice() {
    }

    public MOPrice(double amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    /**
     * Takes the amount in cents, as garage parking responses give it, so 285 becomes 2.85.
     */
    public MOPrice(int amountInCents, String currency) {
        this(amountInCents / 100.0, currency);
    }

    public MOPrice(CurrencyAmount price) {
        this.amount = price.getAmount();
        this.currency = price.getCurrency();
    }

    @Override
    public Double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The amount rounded half up to cents, so a sum such as 2.5 + 0.35 shows as 2.85; 0 when
     * there is no amount.
     */
    @JsonIgnore
    public double getDisplayPrice() {
        if (amount == null) {
            return 0;
        }
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
