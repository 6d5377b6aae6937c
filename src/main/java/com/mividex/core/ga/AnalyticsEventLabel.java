/*
 * Event labels with their reported text, for callers that pass a fixed label string to
 * GAHelper.logEvent.
 */
package com.mividex.core.ga;

public enum AnalyticsEventLabel {
    CHARGE("CHARGE"),
    MINITIX("MINITIX"),
    IDEAL("IDEAL"),
    PAYPAL("PAYPAL"),
    CREDITCARD("CREDITCARD"),
    WITHDRAW("WITHDRAW"),
    OPENED("OPENED"),
    MANUAL("MANUAL"),
    PLOT("PLOT"),
    AUTOMATIC("AUTOMATIC"),
    WALLET("WALLET"),
    FACEBOOK("FACEBOOK"),
    LINKEDIN("LINKEDIN"),
    TWITTER("TWITTER"),
    WHATSAPP("WHATSAPP"),
    ;


    /**
     * Reported text returned by getName(); it always equals the constant's identifier.
     */
    private String name;

    AnalyticsEventLabel(String name){
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
