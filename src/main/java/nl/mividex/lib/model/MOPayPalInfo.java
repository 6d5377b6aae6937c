/*
 * PayPal payment input for Jackson: a confirmation key and device data.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MOPayPalInfo extends BaseModel {

    /**
     * The confirmationKey field is written and read under the JSON key paymentNonce.
     */
    @JsonProperty("paymentNonce")
    private String confirmationKey;


    @JsonProperty("deviceData")
    private String deviceData;

    /**
     * Empty constructor for Jackson.
     */
    public MOPayPalInfo() {

    }

    public String getConfirmationKey() {
        return confirmationKey;
    }

    public void setConfirmationKey(String confirmationKey) {
        this.confirmationKey = confirmationKey;
    }

    public String getDeviceData() {
        return deviceData;
    }

    public void setDeviceData(String deviceData) {
        this.deviceData = deviceData;
    }

}
