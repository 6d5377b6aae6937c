/*
 * Maps each merchant type to its lowercase name string and back. A static table, built once when
 * the class loads, answers lookups by name.
 */
package com.mividex.core;

import java.util.HashMap;
import java.util.Map;

/**
 * MerchantType names enum. "name" in MerchantType
 */
public enum MerchantTypeNameEnum {
    CARWASH("carwash"),
    CATERING("catering"),
    CINEMA("cinema"),
    EVENTS("events"),
    FIREWORKS("fireworks"),
    FLOWERS("flowers"),
    FOOD("food"),
    GASSTATION("gasstation"),
    GIFTS("gifts"),
    OTHERS("others"),
    THEMEPARKS("themeparks"),
    THUISAFGEHAALD("thuisafgehaald"),
    THUISBEZORGD("thuisbezorgd"),
    OFFERS("offers"),
    WELLNESS("wellness"),
    PARKING("parking"),;

    private static Map<String, MerchantTypeNameEnum> nameToEnumMapping;
    private String name;

    private MerchantTypeNameEnum(String name) {
        this.name = name;
    }

    static {
        // Runs after all constants exist, because enum constants are created before static blocks;
        // the names are distinct, so no entry overwrites another.
        nameToEnumMapping = new HashMap<>();
        for (MerchantTypeNameEnum merchantTypeName : MerchantTypeNameEnum.values()) {
            nameToEnumMapping.put(merchantTypeName.name, merchantTypeName);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for an unknown name, for null, and for a differently cased name such as "Food".
     */
    public static MerchantTypeNameEnum fromName(String name) {
        return nameToEnumMapping.get(name);
    }
}
