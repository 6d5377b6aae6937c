package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the phone login: the user name, the PIN received by text message and this device.
 */
public class MOLogin extends BaseModel {

    @JsonProperty("userName")
    private String userName;

    @JsonProperty("deviceId")
    private String deviceId;

    @JsonProperty("pin")
    private String pin;

    public MOLogin() {
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
