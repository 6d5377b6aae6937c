/*
 * Maps error type strings, such as "EmailAddressNotValidError", to enum constants through a lookup
 * table that the static block fills once when the class loads.
 */
package nl.mividex.lib.error;

import java.util.HashMap;
import java.util.Map;

public enum MOErrorTypeEnum {

    USERNAMEALREADYEXISTSERROR("UsernameAlreadyExistsError"),
    EMAIL_ERROR("EmailAddressNotValidError");

    /**
     * Maps Strings to enumeration values in order to have a fromName method.
     */
    private static Map<String, MOErrorTypeEnum> nameToEnumMapping = new HashMap<String, MOErrorTypeEnum>();

    static {
        for (MOErrorTypeEnum errorType : MOErrorTypeEnum.values()) {
            nameToEnumMapping.put(errorType.name, errorType);
        }
    }

    private String name;

    private MOErrorTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Exact, case-sensitive lookup that returns null for unknown or null input;
     * "EmailAddressNotValidError" gives EMAIL_ERROR, but "emailaddressnotvaliderror" gives null.
     */
    public static MOErrorTypeEnum fromName(String name) {
        return nameToEnumMapping.get(name);
    }
}
