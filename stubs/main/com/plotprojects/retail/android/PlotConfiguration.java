/*
 * Stand-in for Plot (geofence notifications): not served; the settings Plot is started with.
 */
package com.plotprojects.retail.android;

public class PlotConfiguration {

    private final String publicToken;
    private int cooldownPeriod;

    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    public PlotConfiguration setCooldownPeriod(int seconds) {
        cooldownPeriod = seconds;
        return this;
    }
}
