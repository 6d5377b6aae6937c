/*
 * Stand-in for Plot (geofence notifications): not served. Keeps the configuration, whether Plot is
 * enabled and the segmentation properties in memory; Plot's geofence service is not here, so no
 * notification is ever triggered.
 */
package com.plotprojects.retail.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Plot {

    private static PlotConfiguration configuration;
    private static boolean enabled;
    private static final Map<String, String> segmentationProperties = new HashMap<>();

    public static synchronized void init(Context context, PlotConfiguration configuration) {
        Plot.configuration = configuration;
    }

    public static synchronized void enable() {
        if (configuration == null) {
            throw new IllegalStateException("Plot.init has not been called");
        }
        enabled = true;
    }

    public static synchronized void disable() {
        enabled = false;
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void setStringSegmentationProperty(String property, String value) {
        segmentationProperties.put(property, value);
    }
}
