/*
 * Stand-in for Google Play services analytics: not served; keeps the hits its trackers send in
 * memory (none in dry run).
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<>();
    private int localDispatchPeriod;
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * The config resource is ignored, unlike the library, which reads the tracker's settings from
     * that XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    synchronized void keep(Map<String, String> hit) {
        if (!dryRun) {
            hits.add(hit);
        }
    }
}
