/*
 * Registration body that is only written, never read: the single constructor fixes every value but
 * deviceId, and Jackson serializes them under the same names. deviceId can only be set through
 * setDeviceId after construction; otherwise it stays null.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the registration calls. Only the username is set for login and verification requests;
 * the other values stay null.
 */
public class MORegister extends BaseModel {

    @JsonProperty("username")
    private String username;

    @JsonProperty("firstName")
    private String firstName;

    @JsonProperty("lastName")
    private String lastName;

    @JsonProperty("birthday")
    private String birthday;

    /**
     * These flags are boxed Booleans, so a request can leave a choice null instead of sending
     * false.
     */
    @JsonProperty("acceptWirecard")
    private Boolean acceptWirecard;

    @JsonProperty("newsletter")
    private Boolean newsletter;

    @JsonProperty("supportsProximityPayments")
    private Boolean supportsProximityPayments;

    @JsonProperty("callbackUrl")
    private String callbackUrl;

    /**
     * Not part of the constructor and null until setDeviceId is called.
     */
    @JsonProperty("deviceId")
    private String deviceId;

    public MORegister(String username, String firstName, String lastName, String birthday,
                      Boolean acceptWirecard, Boolean newsletter, Boolean supportsProximityPayments,
                      String callbackUrl) {
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthday = birthday;
        this.acceptWirecard = acceptWirecard;
        this.newsletter = newsletter;
        this.supportsProximityPayments = supportsProximityPayments;
        this.callbackUrl = callbackUrl;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
