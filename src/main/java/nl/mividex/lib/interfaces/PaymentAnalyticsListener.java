/*
 * Receives analytics calls: a screen name, or an event with category and method.
 */
package nl.mividex.lib.interfaces;

/**
 * Payment analytics listener
 */
public interface PaymentAnalyticsListener {
    void logScreenName(String screenName);
    void logEvent(String event, String category, String method);
}
