package com.mividex.core.timer;

/**
 * Listener which is called when there is something changes in the count down timer.
 */
public interface CountDownChangeListener {
    /**
     * Callback when the timer has finished.
     */
    void onTimerFinish();
}
