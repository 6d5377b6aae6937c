/*
 * Screen names for analytics tracking, each returned as its string by getName. The constant name
 * and the reported string may differ, for example TRANSACTIONS reports "TRANSACTION HISTORY", so
 * code that consumes these values must use getName() rather than name().
 */
package nl.mividex.lib.utils;

public enum MOAnalyticsScreenName {
    TRANSACTIONS("TRANSACTION HISTORY"),
    TRANSACTIONS_DETAIL("TRANSACTIONS DETAIL"),
    TICKETS("TICKETS"),
    TICKETS_DETAIL("TICKET_DETAIL"),
    PAY_YOUR_FRIEND("PAY YOUR FRIEND"),
    WALLET("WALLET"),
    SMART_WALLET("SMART WALLET"),
    MONEY_WITHDRAW("MONEY WITHDRAW"),
    LOGIN_REQUEST("LOGIN REQUEST"),
    LOGIN_PIN_CODE("LOGIN PIN CODE"),
    REGISTER("REGISTER"),
    REGISTER_VERIFICATION("REGISTER VERIFICATION"),
    CHARGE_CARD("CHARGE CARD"),
    CREDIT_CARD("CREDIT CARD"),
    IDEAL("IDEAL"),
    MINITIX("MINITIX"),
    AUTOMATIC_CHARGE("AUTOMATIC CHARGE"),
    ORDER("ORDER");

    private String name;

    MOAnalyticsScreenName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
