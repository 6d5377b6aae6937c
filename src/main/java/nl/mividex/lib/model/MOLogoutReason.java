package nl.mividex.lib.model;

/**
 * Log out reason enum which is used to specify the correct reason_code that is sent to the API.
 */
public enum MOLogoutReason {
    UNKNOWN("00", "Unknown reason"),
    USER_TRIGGERED("01", "User triggered"),
    TOKEN_REFRESH_FAILED("02", "Token refresh failed");


    /**
     * MOLogout.setReason uses only reasonCode, which becomes the part after the colon.
     */
    public final String reasonCode, reasonDescription;

    MOLogoutReason(String reasonCode, String reasonDescription) {
        this.reasonCode = reasonCode;
        this.reasonDescription = reasonDescription;
    }
}
