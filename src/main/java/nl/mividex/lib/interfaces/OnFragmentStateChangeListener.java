package nl.mividex.lib.interfaces;

import android.os.Bundle;

import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * Event interface for listening to state changes.
 * Set this on activity class that uses fragments from this library, so that the library can notify activity
 * if some action occurs in one of the fragments.
 */
public interface OnFragmentStateChangeListener {
    /**
     * Callback which is fired when state change occurs.
     * @param mode new state
     * @param addToBackStack indicates whether new fragment should have option to go back
     * @param extraData Bundle with extra data to be put to new Fragment
     */
    void onStateChange(MyOrderStateEnum mode, boolean addToBackStack, Bundle extraData);
}
