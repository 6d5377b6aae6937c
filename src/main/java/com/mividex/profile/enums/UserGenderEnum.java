/*
 * Maps four gender constants to their string names and back, using a lookup map filled once when
 * the enum class is initialised.
 */
package com.mividex.profile.enums;

import java.util.HashMap;
import java.util.Map;

public enum UserGenderEnum {
    MALE("MALE"),
    FEMALE("FEMALE"),
    MAN("MAN"),
    VROUW("VROUW");

    private String name;
    private static Map<String, UserGenderEnum> nameToEnumMapping = new HashMap<String, UserGenderEnum>();

    UserGenderEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    static {
        // The map is filled here rather than in the constructor because enum constants are built
        // before the static map field is assigned.
        UserGenderEnum[] uges = UserGenderEnum.values();
        for (UserGenderEnum userGenderType : uges) {
            nameToEnumMapping.put(userGenderType.name, userGenderType);
        }
    }

    /**
     * Returns null for any name with no exact, case-sensitive match, including null.
     */
    public static UserGenderEnum fromName(String name) {
        return nameToEnumMapping.get(name);
    }

}
