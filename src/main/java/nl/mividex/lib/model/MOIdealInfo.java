/*
 * Jackson model for iDEAL payment input: an issuer id and a return URL, both plain strings with
 * accessor pairs.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MOIdealInfo extends BaseModel {

    @JsonProperty("issuerId")
    private String issuerId;

    @JsonProperty("returnUrl")
    private String returnUrl;

    /**
     * Empty constructor for Jackson.
     */
    public MOIdealInfo() {

    }

    public String getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

}
