/*
 * Per-URL count callbacks. Both request classes call decrement on failure.
 */
package nl.mividex.lib.http.utils;

public interface RequestCounter {

    void increment(String url);
    void decrement(String url);

}
