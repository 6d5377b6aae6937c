package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Class used for logging out a user from the API. Used in combination with MOLogoutReason enum.
 */
public class MOLogout extends BaseModel implements Serializable {
    /**
     * This is added to the build number to form the app part of the reason code, so version 42
     * gives "10042".
     */
    public static final int REASON_CODE_OFFSET = 10000;

    @JsonProperty("refreshToken")
    private String refreshToken;

    @JsonProperty("reasonCode")
    private String reasonCode;

    public MOLogout() {}

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Sets reason why the user is logged out with version code and a MOLogoutReason
     * @param version Version number (build number) which used to log the user out
     * @param reason Reason why the user is logged out
     */
    public void setReason(int version, MOLogoutReason reason) {
        // The format is the app code, a colon, then the reason code. Version 42 with
        // USER_TRIGGERED gives "10042:01", and a null reason throws.
        this.reasonCode = getReasonAppCode(version) + ":" + reason.reasonCode;
    }

    /**
     * Formats and returns the actual reason code
     * @param version Version code (build number)
     * @return The actual reason code to be used within the user log out
     */
    public static String getReasonAppCode(int version) {
        return String.valueOf(version + REASON_CODE_OFFSET);
    }
}
