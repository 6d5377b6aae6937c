/*
 * Models one payment method with a type, name, description, priority and open and wallet flags.
 * Type, name and description map to JSON keys through Jackson annotations. Identity rests on the
 * type alone: getType fills in a missing type from the name, and equals and hashCode both compare
 * that type without regard to case, so they agree with each other.
 */
package nl.mividex.lib.paymentprovider;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import nl.mividex.lib.model.BaseModel;
import java.util.Locale;

public class PaymentMethod extends BaseModel {


    @JsonProperty("type")
    private String type;
    private int priority;
    @JsonProperty("description")
    private String description;
    private boolean verifiedEmailRequired;
    private boolean verifiedPhoneRequired;

    /**
     * Sets every field, including the final wallet flag, which no setter can change later.
     */
    public PaymentMethod(String type, int priority, boolean open, String description,
                         String name, boolean isWallet) {

        this.type = type;
        this.priority = priority;
        this.description = description;
        this.open = open;
        this.name = name;
        this.wallet = isWallet;

    }

    private boolean open;
    @JsonProperty("name")
    private String name;

    private final boolean wallet;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When type is null or empty, it is derived once from the name in upper case with the root
     * locale and then stored. For example, name "ideal" gives "IDEAL". The name must then be
     * non-null.
     */
    public String getType() {
        if (TextUtils.isEmpty(type)) {
            type = name.toUpperCase(Locale.ROOT);
        }
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayName() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        // Matches any PaymentMethod, subclasses included, whose type differs only in case, so
        // "ideal" equals "IDEAL".
        return o instanceof PaymentMethod && ((PaymentMethod) o).getType().equalsIgnoreCase(this.getType());
    }

    @Override
    public int hashCode() {
        // Adds 31 to the folded hash. Types "A" and "a" both give 97 + 31 = 128, matching equals.
        return ((getType() == null) ? 0 : caseInsensitiveHash(getType())) + 31;
    }

    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Folding each char to upper and then lower case mirrors how equalsIgnoreCase compares
            // characters, so strings it treats as equal hash alike.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isWallet() {
        return wallet;
    }

    public boolean isVerifiedEmailRequired() {
        return verifiedEmailRequired;
    }

    public void setVerifiedEmailRequired(boolean verifiedEmailRequired) {
        this.verifiedEmailRequired = verifiedEmailRequired;
    }

    public boolean isVerifiedPhoneRequired() {
        return verifiedPhoneRequired;
    }

    public void setVerifiedPhoneRequired(boolean verifiedPhoneRequired) {
        this.verifiedPhoneRequired = verifiedPhoneRequired;
    }
}
