package com.mividex.core.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.mividex.core.api.utils.NetworkUtils;

public final class NetworkUtility {

    private NetworkUtility() {
    }

    public static boolean isNetworkAvailable(Activity activity) {
        return NetworkUtils.isOnline(activity);
    }

    /**
     * A dialog with the message and an OK button; the caller shows it.
     */
    public static AlertDialog showErrorDialog(Activity activity, String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
