package nl.mividex.lib.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The payment provider types known by the API.
 */
public enum PaymentProviderType {

    PP("PAYPAL"),
    WALLET("WALLET"),
    CC("CREDITCARD"),
    CARD("CHARGECARD"),
    IDEAL("IDEAL"),
    OTA("OTA"),
    PYF("PAYYOURFRIEND"),
    WITHDRAW("WITHDRAW"),
    AUTO("AUTO"),
    CASH("CASH");

    /**
     * Maps Strings to enumeration values in order to have a fromName method.
     */
    private static Map<String, PaymentProviderType> typeToEnumMapping = new HashMap<String, PaymentProviderType>();

    static {
        // Keys are the API strings, not the constant names, so fromName("CREDITCARD") gives CC
        // while fromName("CC") gives null.
        for (PaymentProviderType providerType : PaymentProviderType.values()) {
            typeToEnumMapping.put(providerType.type, providerType);
        }
    }

    /**
     * The Api specified type
     */
    private String type;

    /**
     * Simple constructor
     */
    private PaymentProviderType(String type) {
        this.type = type;
    }

    /**
     * Get the underlying type of this enumeration value.
     *
     * @return the Api specified type.
     */
    public String getType() {
        return type;
    }

    /**
     * Get the PaymentProviderType with the given type.
     *
     * @param type the Api specified type, for example "PAYPAL".
     * @return the matching PaymentProviderType, or null if there is none
     */
    public static PaymentProviderType fromName(String type) {
        // Exact, case-sensitive lookup. Unknown or null input returns null rather than throwing.
        return typeToEnumMapping.get(type);
    }
}
