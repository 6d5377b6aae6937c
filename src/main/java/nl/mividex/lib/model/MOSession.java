/*
 * Mutable session record that Jackson reads and writes. Setters cover key, customerId,
 * emailAddress, both statuses, anonymous and both dates, so a stored session can be updated in
 * place. userName and phoneNumber have no setters and are filled only from JSON.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * The logged-in user's session as the SDK keeps it: the session key and who is logged in, with
 * the verification status of the e-mail address (userStatus) and the phone number (phoneStatus),
 * e.g. "VERIFIED" or "UNKNOWN".
 */
public class MOSession extends BaseModel implements Serializable {

    /**
     * Null until it is set from JSON or through setKey.
     */
    @JsonProperty("key")
    private String key;

    @JsonProperty("customerId")
    private String customerId;

    @JsonProperty("userName")
    private String userName;

    @JsonProperty("emailAddress")
    private String emailAddress;

    @JsonProperty("phoneNumber")
    private String phoneNumber;

    /**
     * The statuses are plain strings, so any value the server sends is kept as it is.
     */
    @JsonProperty("userStatus")
    private String userStatus;

    @JsonProperty("phoneStatus")
    private String phoneStatus;

    /**
     * A primitive, so it reads as false when the JSON leaves it out.
     */
    @JsonProperty("anonymous")
    private boolean anonymous;

    /**
     * Both dates are java.util.Date, which Jackson writes as epoch milliseconds unless the mapper
     * is set up otherwise.
     */
    @JsonProperty("loginDate")
    private Date loginDate;

    @JsonProperty("lastLoggedIn")
    private Date lastLoggedIn;

    public MOSession() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public String getPhoneStatus() {
        return phoneStatus;
    }

    public void setPhoneStatus(String phoneStatus) {
        this.phoneStatus = phoneStatus;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public Date getLoginDate() {
        return loginDate;
    }

    public void setLoginDate(Date loginDate) {
        this.loginDate = loginDate;
    }

    public Date getLastLoggedIn() {
        return lastLoggedIn;
    }

    public void setLastLoggedIn(Date lastLoggedIn) {
        this.lastLoggedIn = lastLoggedIn;
    }
}
