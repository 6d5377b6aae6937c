/*
 * One KYC level: a numeric level, an annual limit and flags for what a user must provide. The
 * limit passes through MOWallet's custom money serializer and deserializer.
 * userSatisfiesRequirement checks a MOUser's profile fields and primary address. getRequirement
 * reduces the two requirement flags to a single Requirement value.
 */
package nl.mividex.lib.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;

/**
 * Represents a KYC Level and everything that comes with it, including requirements and limitations.
 */
public class MOKYCLevel extends BaseModel {

    @JsonProperty("level")
    private int level;

    /**
     * The yearLimit key is converted by MOWallet's MoneyDeserializer and MoneySerializer instead
     * of Jackson's default BigDecimal handling.
     */
    @JsonProperty("yearLimit")
    @JsonDeserialize(using = MOWallet.MoneyDeserializer.class)
    @JsonSerialize(using = MOWallet.MoneySerializer.class)
    private BigDecimal annualLimit;

    private boolean autoRechargeAllowed;

    @JsonProperty("requiresCompleteProfile")
    private boolean requiresCompleteProfile;

    @JsonProperty("requiresDocumentUpload")
    private boolean requiresDocumentUpload;

    public MOKYCLevel() {}

    public boolean isAutoRechargeAllowed() {
        return autoRechargeAllowed;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public BigDecimal getAnnualLimit() {
        return annualLimit;
    }

    public void setAnnualLimit(BigDecimal annualLimit) {
        this.annualLimit = annualLimit;
    }

    /**
     * Returns false when first name, last name, email or date of birth is null or empty
     * (TextUtils.isEmpty treats both the same). It also returns false when
     * MOUser.getPrimaryAddress yields null or an address missing street, number, city or post
     * code; otherwise it returns true. Example: a full profile with an empty post code gives
     * false. It does not consult requiresCompleteProfile, and user must be non-null.
     */
    public boolean userSatisfiesRequirement(MOUser user) {
        if(TextUtils.isEmpty(user.getFirstName())
                || TextUtils.isEmpty(user.getLastName())
                || TextUtils.isEmpty(user.getEmail())
                || TextUtils.isEmpty(user.getDateOfBirth())) {
            return false;
        }

        MOProfileAddress primaryAddress = MOUser.getPrimaryAddress(user);
        // Negated OR: true only when the address exists and all four of its fields are non-empty.
        return !(primaryAddress == null
                || TextUtils.isEmpty(primaryAddress.getStreet())
                || TextUtils.isEmpty(primaryAddress.getNumber())
                || TextUtils.isEmpty(primaryAddress.getCity())
                || TextUtils.isEmpty(primaryAddress.getPostCode()));
    }

    public boolean isRequiresDocumentUpload() {
        return requiresDocumentUpload;
    }

    public void setRequiresDocumentUpload(boolean requiresDocumentUpload) {
        this.requiresDocumentUpload = requiresDocumentUpload;
    }

    public boolean isRequiresCompleteProfile() {
        return requiresCompleteProfile;
    }

    public void setRequiresCompleteProfile(boolean requiresCompleteProfile) {
        this.requiresCompleteProfile = requiresCompleteProfile;
    }

    /**
     * Cases traced: complete profile and document upload both required gives DOCUMENT_UPLOAD; only
     * complete profile gives COMPLETE_PROFILE. Document upload alone, or neither flag, gives NONE,
     * since document upload is reported only together with a complete profile.
     */
    public Requirement getRequirement() {
        // Get last required requirement
        if(requiresCompleteProfile && requiresDocumentUpload) {
            return Requirement.DOCUMENT_UPLOAD;
        } else if(requiresCompleteProfile && !requiresDocumentUpload) {
            return Requirement.COMPLETE_PROFILE;
        }

        return Requirement.NONE;
    }

    /**
     * The three values getRequirement can return.
     */
    public enum Requirement {
        NONE, COMPLETE_PROFILE, DOCUMENT_UPLOAD
    }
}
