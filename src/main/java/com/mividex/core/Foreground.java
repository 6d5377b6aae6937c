/*
 * Counts the started activities of one Application through lifecycle callbacks, so callers can ask
 * whether any activity is currently started. init or get registers one shared instance per
 * application. onActivityStarted and onActivityStopped move the counter, and isForeground reads
 * it.
 */
package com.mividex.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells whether any activity of the application is started (visible).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Shared instance, replaced when init is called with a different Application.
     */
    private static Foreground instance;

    private final Application application;
    /**
     * Number of activities started and not yet stopped; it never drops below zero.
     */
    private int startedActivities;

    private Foreground(Application application) {
        this.application = application;
    }

    public static synchronized Foreground init(Application application) {
        // A fresh instance starts at zero, so activities already started before registration are
        // not counted until they start again.
        if (instance == null || instance.application != application) {
            instance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get(Context context) {
        return init((Application) context.getApplicationContext());
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the count at zero when a stop arrives for an activity that started before
        // registration.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
