package com.mividex.core.widget.swipe;

import android.view.View;

/**
 * Callbacks of a {@link SwipeView}; override the ones needed.
 */
public abstract class BaseSwipeViewListener {

    /**
     * Asked when a horizontal swipe starts; returning false leaves the row where it is.
     *
     * @param action  the swipe action, 0 for revealing the back view
     * @param toRight true for a swipe to the right
     * @param view    the swiped {@link SwipeView}
     */
    public boolean canOpen(int action, boolean toRight, View view) {
        return true;
    }

    /**
     * Called when a row that was swiped open far enough has slid back.
     *
     * @param fromRight true when it was swiped to the right
     * @param view      the swiped {@link SwipeView}
     */
    public void onClosed(boolean fromRight, View view) {
    }
}
