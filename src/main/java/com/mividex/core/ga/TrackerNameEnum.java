/*
 * Keys for the application's trackers; GAHelper only ever requests APP_TRACKER.
 */
package com.mividex.core.ga;

public enum  TrackerNameEnum {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER
}
