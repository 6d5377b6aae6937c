package nl.mividex.lib.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * The registration types known by the API.
 */
public enum RegistrationType {

    ONEWAY("ONEWAY"),
    TWOWAY("TWOWAY");

    /**
     * Maps Strings to enumeration values in order to have a fromName method.
     */
    private static Map<String, RegistrationType> typeToEnumMapping = new HashMap<String, RegistrationType>();

    static {
        // Filled once when the class initializes, so a new constant is picked up by fromName
        // automatically.
        for (RegistrationType registrationType : RegistrationType.values()) {
            typeToEnumMapping.put(registrationType.type, registrationType);
        }
    }

    /**
     * The Api specified type
     */
    private String type;

    /**
     * Simple constructor
     */
    private RegistrationType(String type) {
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
     * Get the RegistrationType with the given type.
     *
     * @param type the Api specified type, for example "ONEWAY".
     * @return the matching RegistrationType, or null if there is none
     */
    public static RegistrationType fromName(String type) {
        // Exact, case-sensitive match on the API string, e.g. "TWOWAY" gives TWOWAY. Unknown or
        // null input returns null.
        return typeToEnumMapping.get(type);
    }
}
