/*
 * Callback pair for a loaded result or an error, both passed untyped.
 */
package com.mividex.core.api.listener;

public interface DataLoadListener {
    void onDataLoad(Object result);
    void onError(Object error);
}
