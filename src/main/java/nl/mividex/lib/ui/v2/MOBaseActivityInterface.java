package nl.mividex.lib.ui.v2;

/**
 * Feedback contract for library screens. In MOBaseActivity, null or empty texts are ignored, and
 * each new message replaces the banner already shown.
 */
public interface MOBaseActivityInterface {
    /**
     * Show information texts
     * @param warningMessage
     */
    public void onWarning(String warningMessage);

    /**
     * Show Error texts
     * @param errorMessage
     */
    public void onError(String errorMessage);

    /**
     * Show Error texts. It is possible to show the message as toast or not.
     * If showAsToast is set to false, the default notification message will be shown.
     * @param errorMessage
     * @param showAsToast
     */
    public void onError(String errorMessage, boolean showAsToast);

    /**
     * Show Success texts
     * @param successMessage
     */
    public void onSuccess(String successMessage);

    /**
     * Used to show notifications
     * @param message
     */
    public void onNotification(String message);

    /**
     * Show Progress Dialog
     */
    public void showProgressDialog();

    /**
     * Hide Progress Dialog
     */
    public void dismissProgressDialog();

    /**
     *
     * @return Returns if network is available
     */
    public boolean isNetworkAvailable();

    /**
     * Hide soft keyboard
     */
    public void hideSoftInput();
}
