/*
 * Callbacks for reporting outcomes to the user as error, success, warning or plain notification
 * messages.
 */
package nl.mividex.lib.interfaces;

import android.content.Intent;

/**
 * Notification handler
 */
public interface MONotificationHandler {
    void onError(String error);
    /**
     * Variant that also carries an Intent to attach to the error.
     */
    void onError(String error, Intent onClickIntent);
    void onSuccess(String message);
    void onSuccess(String message, boolean showAsToast);
    void onWarning(String message);
    void onNotification(String message);
}
