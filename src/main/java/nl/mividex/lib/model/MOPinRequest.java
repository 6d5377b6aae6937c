package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the request that has a login PIN sent to the user's e-mail address.
 */
public class MOPinRequest extends BaseModel {

    @JsonProperty("username")
    private String username;

    @JsonProperty("clientId")
    private String clientId;

    @JsonProperty("callbackUrl")
    private String callbackUrl;

    public MOPinRequest() {
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
