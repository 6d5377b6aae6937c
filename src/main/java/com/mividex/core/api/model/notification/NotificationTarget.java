/*
 * Holds a phone number and a device token, which Jackson sets through the field annotations
 * because the class has no accessors.
 */
package com.mividex.core.api.model.notification;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NotificationTarget {

    @JsonProperty("phone")
    private String phone;
    @JsonProperty("deviceToken")
    private String deviceToken;

    public NotificationTarget() {
    }
}
