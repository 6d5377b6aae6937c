/*
 * Label names for analytics events, one per charge or payment method, each returned as its string
 * by getName.
 */
package nl.mividex.lib.utils;

public enum MOAnalyticsLableName {
    CHARGE("CHARGE"),
    CREDITCARD("CREDITCARD"),
    PAYPAL("PAYPAL"),
    IDEAL("IDEAL"),
    SMART_WALLET("SMART WALLET");

    private String name;

    MOAnalyticsLableName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
