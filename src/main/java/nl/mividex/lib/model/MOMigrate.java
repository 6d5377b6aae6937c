/*
 * Holds three nullable Boolean choices for JSON. It does not extend BaseModel, so unlike the other
 * models it is not Serializable.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MOMigrate {

    @JsonProperty("transferBalance")
    private Boolean transferBalance;

    @JsonProperty("newsletter")
    private Boolean newsletter;

    @JsonProperty("supportsProximityPayments")
    private Boolean supportsProximityPayments;


    /**
     * The parameter order differs from the field order: proximity support first, then balance
     * transfer, then newsletter.
     */
    public MOMigrate(Boolean supportsProximityPayments, Boolean transferBalance, Boolean newsletter) {
        this.supportsProximityPayments = supportsProximityPayments;
        this.transferBalance = transferBalance;
        this.newsletter = newsletter;
    }

    /**
     * Empty constructor for Jackson.
     */
    public MOMigrate() {

    }
}
