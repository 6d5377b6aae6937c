/*
 * Carries a session update description plus customer phone and email status strings, bound to JSON
 * by Jackson; the accessors only store and return values.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 会话更新信息
 */
public class MOSessionUpdate extends BaseModel implements Serializable {

    @JsonProperty("description")
    private String description;

    /**
     * The Java name phoneStatus maps to the JSON key customerPhoneStatus, as emailStatus maps to
     * customerEmailStatus; to change the wire name, edit the annotation, not the field.
     */
    @JsonProperty("customerPhoneStatus")
    private String phoneStatus;

    @JsonProperty("customerEmailStatus")
    private String emailStatus;

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setPhoneStatus(String phoneStatus) {
        this.phoneStatus = phoneStatus;
    }

    public String getPhoneStatus() {
        return phoneStatus;
    }

    public void setEmailStatus(String emailStatus) {
        this.emailStatus = emailStatus;
    }

    public String getEmailStatus() {
        return emailStatus;
    }
}
