/*
 * Four gender constants each carry a string equal to the constant's own name. A static table,
 * built once when the class loads, maps those strings back to their constants.
 */
package nl.mividex.lib.ui.v2.profile;

import java.util.HashMap;
import java.util.Map;

public enum UserGenderEnum {

    MALE("MALE"),
    FEMALE("FEMALE"),
    MAN("MAN"),
    VROUW("VROUW");

    private String name;
    private static Map<String, UserGenderEnum> nameToEnumMapping;
    static {
        nameToEnumMapping = new HashMap<>();
        for (UserGenderEnum userGenderType : UserGenderEnum.values()){
            nameToEnumMapping.put(userGenderType.name, userGenderType);
        }
    }

    UserGenderEnum(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    /**
     * Exact, case-sensitive lookup: an unlisted string such as "male" yields null.
     */
    public static UserGenderEnum fromName(String name){
        return nameToEnumMapping.get(name);
    }
}
