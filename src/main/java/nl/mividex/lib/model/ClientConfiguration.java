/*
 * Feature flags read from JSON as raw strings under dotted keys, with boolean accessors that
 * interpret them.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Client configuration model holding feature flags.
 */
public class ClientConfiguration extends BaseModel {

    /**
     * A dotted key cannot be a Java field name, so the explicit JsonProperty is what binds it.
     */
    @JsonProperty("feature.socialsharing")
    private String socialSharing;

    @JsonProperty("feature.endOfMyOrderApp")
    private String endOfMyOrderApp;

    public ClientConfiguration() {}

    /**
     * A flag is on only when its string equals "1", ignoring case; null, "0", "true" or any other
     * value reads as false.
     */
    public boolean isSocialSharing() {
        return socialSharing == null ? false : socialSharing.equalsIgnoreCase("1");
    }

    public boolean isEndOfMyOrderApp() {
        return endOfMyOrderApp == null ? false : endOfMyOrderApp.equalsIgnoreCase("1");
    }

    public void setSocialSharing(String socialSharing) {
        this.socialSharing = socialSharing;
    }

    public String getSocialSharing() {
        return socialSharing;
    }

    public String getEndOfMyOrderApp() {
        return endOfMyOrderApp;
    }

    public void setEndOfMyOrderApp(String endOfMyOrderApp) {
        this.endOfMyOrderApp = endOfMyOrderApp;
    }

}
