/*
 * Jackson bean describing where a notification goes. It holds app, merchant group and topic
 * strings plus a nested NotificationTarget, each mapped from the JSON property of the same name
 * and exposed through plain getters and setters.
 */
package com.mividex.core.api.model.notification;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NotificationConfig {
    @JsonProperty("app")
    private String app;

    @JsonProperty("merchantGroup")
    private String merchantGroup;

    @JsonProperty("topic")
    private String topic;

    /**
     * Deserialised as its own object, so the JSON holds it as a nested object with phone and
     * deviceToken.
     */
    @JsonProperty("target")
    private NotificationTarget target;

    public NotificationConfig() {
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getMerchantGroup() {
        return merchantGroup;
    }

    public void setMerchantGroup(String merchantGroup) {
        this.merchantGroup = merchantGroup;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public NotificationTarget getTarget() {
        return target;
    }

    public void setTarget(NotificationTarget target) {
        this.target = target;
    }
}
