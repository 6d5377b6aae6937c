package com.mividex.core.state;

/**
 * Listener which should be implemented for state updates.
 */
public interface MyOrderStateChangeListener {
    /**
     * Callback which is called when the state has changed.
     * @param state the new state
     * @param eventType the type of the state change
     */
    void onStateChange(MyOrderState state, int eventType);
}
