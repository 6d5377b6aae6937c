/*
 * Google Analytics event categories, each with the text GAHelper sends as the hit category.
 */
package com.mividex.core.ga;

public enum AnalyticsEventCategory {

    PARKING("PARKING"),

    MERCHANT_LIST("MERCHANT_LIST"),
    MERCHANT("MERCHANT"),
    RECIEPT("RECIEPT"),
    TICKET("TICKET"),
    PRODUCT("PRODUCT"),
    ORDER("ORDER"),
    COUPON("COUPON"),
    CHARGE("CHARGE"),
    NOTIFICATION("NOTIFICATION"),
    TOUR("TOUR"),
    HELP("HELP"),
    FUEL("FUEL")
    ;


    /**
     * Text sent as the category; for every constant here it matches the constant name exactly.
     */
    private String name;

    AnalyticsEventCategory(String name){
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

}
