package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * OAuth token as returned by authserver/oauth/token (access_token, refresh_token, expires_in in
 * seconds, ...). constructExpiryDate() turns expires_in into an absolute expiryDate, which is kept
 * when the token is stored as JSON and read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MOToken extends BaseModel {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("refresh_token")
    private String refreshToken;

    @JsonProperty("expires_in")
    private Long expiresIn;

    @JsonProperty("expiryDate")
    private Date expiryDate;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Sets the expiry date to now plus expires_in. Without expires_in the expiry date stays
     * unknown.
     */
    public void constructExpiryDate() {
        if (expiresIn != null) {
            expiryDate = new Date(System.currentTimeMillis() + expiresIn * 1000L);
        }
    }
}
