package nl.mividex.lib.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * The user's profile as returned by GET user. customerEmailStatus and customerPhoneStatus tell
 * whether the e-mail address and phone number are verified ("VERIFIED").
 */
public class MOUser extends BaseModel implements Serializable {

    @JsonProperty("id")
    private String id;

    @JsonProperty("customerId")
    private String customerId;

    @JsonProperty("firstName")
    private String firstName;

    @JsonProperty("lastName")
    private String lastName;

    @JsonProperty("email")
    private String email;

    @JsonProperty("mobilePhone")
    private String mobilePhone;

    @JsonProperty("gender")
    private String gender;

    /**
     * As entered in the app, e.g. "1-2-1980" (d-M-yyyy).
     */
    @JsonProperty("dateOfBirth")
    private String dateOfBirth;

    @JsonProperty("image")
    private String image;

    @JsonProperty("addresses")
    private List<MOProfileAddress> addresses;

    @JsonProperty("anonymous")
    private boolean anonymous;

    @JsonProperty("newsletter")
    private Boolean newsletter;

    @JsonProperty("socialSharing")
    private boolean socialSharing;

    @JsonProperty("customerEmailStatus")
    private String customerEmailStatus;

    @JsonProperty("customerPhoneStatus")
    private String customerPhoneStatus;

    public MOUser() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name separated by a space, leaving out an empty part.
     */
    @JsonIgnore
    public String getFullName() {
        if (TextUtils.isEmpty(firstName)) {
            return TextUtils.isEmpty(lastName) ? "" : lastName;
        }
        return TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getImage() {
        return image;
    }

    public List<MOProfileAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<MOProfileAddress> addresses) {
        this.addresses = addresses;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public Boolean isNewsletter() {
        return newsletter;
    }

    public boolean isSocialSharing() {
        return socialSharing;
    }

    public String getCustomerEmailStatus() {
        return customerEmailStatus;
    }

    public String getCustomerPhoneStatus() {
        return customerPhoneStatus;
    }

    /**
     * How much of a complete profile is filled in, in steps of 20: first name, last name, e-mail,
     * date of birth and a primary address with street, number, post code and city. 100 means the
     * profile meets MOKYCLevel's complete-profile requirement.
     */
    @JsonIgnore
    public Integer getProgressInPercentage() {
        int filled = 0;
        if (!TextUtils.isEmpty(firstName)) {
            filled++;
        }
        if (!TextUtils.isEmpty(lastName)) {
            filled++;
        }
        if (!TextUtils.isEmpty(email)) {
            filled++;
        }
        if (!TextUtils.isEmpty(dateOfBirth)) {
            filled++;
        }
        MOProfileAddress address = getPrimaryAddress(this);
        if (address != null
                && !TextUtils.isEmpty(address.getStreet())
                && !TextUtils.isEmpty(address.getNumber())
                && !TextUtils.isEmpty(address.getPostCode())
                && !TextUtils.isEmpty(address.getCity())) {
            filled++;
        }
        return filled * 20;
    }

    /**
     * Whether the fields sent by a profile update (first and last name, mobile phone, e-mail,
     * gender, date of birth) differ between the two users. Null and empty count as equal; a
     * missing user counts as a change.
     */
    public boolean hasUserInfoChanged(MOUser updatedUser, MOUser oldUser) {
        if (updatedUser == null || oldUser == null) {
            return true;
        }
        return isChanged(updatedUser.firstName, oldUser.firstName)
                || isChanged(updatedUser.lastName, oldUser.lastName)
                || isChanged(updatedUser.mobilePhone, oldUser.mobilePhone)
                || isChanged(updatedUser.email, oldUser.email)
                || isChanged(updatedUser.gender, oldUser.gender)
                || isChanged(updatedUser.dateOfBirth, oldUser.dateOfBirth);
    }

    private static boolean isChanged(String newValue, String oldValue) {
        return !TextUtils.equals(newValue == null ? "" : newValue, oldValue == null ? "" : oldValue);
    }

    /**
     * The user's first address, or null when the user has none.
     */
    public static MOProfileAddress getPrimaryAddress(MOUser user) {
        if (user == null || user.addresses == null || user.addresses.isEmpty()) {
            return null;
        }
        return user.addresses.get(0);
    }
}
