/*
 * Fixed set of Google Analytics event actions, each carrying the exact text sent as the hit's
 * action. Callers pass a constant to GAHelper.logEvent or publishTimeInterval, which reads
 * getName() rather than the constant's own name.
 */
package com.mividex.core.ga;

public enum AnalyticsEventAction {


    CHARGE_BANK("CHARGE BANK"),
    IDEAL("IDEAL"),
    PARK_BANK("PARK BANK"),
    ORDER_BANK("ORDER BANK"),

    CHECK_OUT_CLICK("CHECK OUT (CLICK)"),
    CHECK_IN_CLICK("CHECK IN (CLICK)"),
    CHECK_IN_NFC("CHECK IN (NFC)"),


    MENU("MENU"),
    OFFER("OFFER"),
    DETAILS("DETAILS"),
    DIAL("DIAL"),
    DIRECTIONS("DIRECTIONS"),
    FINISHED("FINISHED"),
    /**
     * The sent text is "VIEW CART", not "PREPARE", so reports list this action under that wording.
     */
    PREPARE("VIEW CART"),
    SELECT_PAYMENT("SELECT PAYMENT"),
    PAYMENT_SELECTED("PAYMENT METHOD SELECTED"),
    PAYPAL("PAYPAL"),
    ADD_PRODUCT("ADD PRODUCT"),
    SAVE("SAVE"),

    PAYMENT_AGREED("PAYMENT AGREED"),
    CANCELLED("CANCELLED"),

    SHARE("SHARE"),

    SLIM("SLIM"),
    CHARGECARD("CHARGECARD"),
    CREDITCARD("CREDITCARD"),
    NOTIFICATION_OPEN("NOTIFICATION OPEN"),
    MINITIX("MINITIX"),
    FAVOURITE("FAVOURITE"),
    EXTEND_PARKING("EXTEND PARKING"),
    STOP_PARKING("STOP PARKING"),

    WIDGET_STOP_PARKING("WIDGET STOP PARKING"),
    WIDGET_EXTEND_PARKING("WIDGET EXTEND PARKING"),

    DELIVERY_METHOD("DELIVERY METHOD"),

    VIDEO("VIDEO"),
    WEBSITE("WEBSITE"),
    POLICY("POLICY"),
    LOGIN("LOGIN"),
    REGISTER("REGISTER"),
    HAVE_A_LOOK_FIRST("HAVE A LOOK FIRST"),
    EMAIL("EMAIL"),
    FACEBOOK("FACEBOOK"),

    SEARCH("SEARCH"),

    CLOSE_STATION("CLOSE STATION"),

    LOCATIONS("LOCATIONS"),
    LOCATION_DETAIL("LOCATION DETAIL"),
    ERROR("ERROR"),
    RECEIPT("RECEIPT"),
    SESSION("SESSION"),
    SESSION_FINISHED("SESSION FINISHED")
    ;


    /**
     * Holds the reported text, which can differ from the Java constant name. For example,
     * CHECK_OUT_CLICK yields "CHECK OUT (CLICK)".
     */
    private String name;

    AnalyticsEventAction(String name){
        this.name = name;
    }

    /**
     * Use this, not name(), when building hits: name() returns the constant identifier, such as
     * "CHECK_IN_NFC" instead of "CHECK IN (NFC)".
     */
    public String getName() {
        return this.name;
    }

}
