/*
 * Maps the two parking notification actions, STOP and EXTEND, to their string names and back
 * through a static lookup table filled once when the enum class loads.
 */
package com.mividex.parking.enums;

import java.util.HashMap;
import java.util.Map;

public enum ParkingNotificationActionEnum {
    STOP("STOP"),
    EXTEND("EXTEND"),
    ;

    /**
     * Lookup is exact and case-sensitive, so fromName returns null for lowercase, unknown or null
     * names.
     */
    private static Map<String, ParkingNotificationActionEnum> nameToEnumMapping = new HashMap<String, ParkingNotificationActionEnum>();

    static {
        for (ParkingNotificationActionEnum userActionType : values()) {
            nameToEnumMapping.put(userActionType.name, userActionType);
        }
    }

    private String name;

    ParkingNotificationActionEnum(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static ParkingNotificationActionEnum fromName(final String name) {
        return nameToEnumMapping.get(name);
    }
}
