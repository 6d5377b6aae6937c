package nl.mividex.lib.ui.v2.order.history;

/**
 * Callback interface for updating the UI
 */
public interface OrderHistoryListCallback {

    /**
     * Called after a row's selection is toggled in edit mode.
     */
    void showEmailButton();
    /**
     * Called with the tapped row's position when not in edit mode.
     */
    void onClickedOrder(int position);

}
