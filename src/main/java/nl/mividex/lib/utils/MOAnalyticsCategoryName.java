/*
 * Category names for analytics events, each constant holding the string that getName returns.
 */
package nl.mividex.lib.utils;

public enum MOAnalyticsCategoryName {
    CHARGE("CHARGE"),
    ORDER("ORDER");

    private String name;

    MOAnalyticsCategoryName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
