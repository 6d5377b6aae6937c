/*
 * Action names for analytics events, each constant holding the string that getName returns.
 */
package nl.mividex.lib.utils;

public enum MOAnalyticsActionName {
    CHARGE_CARD("CHARGECARD"),
    PAYMENT_AGREED("PAYMENT AGREED");

    private String name;

    MOAnalyticsActionName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
