/*
 * Base activity that gives subclasses one shared way to show messages, a blocking progress dialog,
 * a network check and keyboard hiding. Each message method ignores null or empty text, creates the
 * activity's single MONotificationView on first use, and hands it the text with an ERROR, WARNING
 * or SUCCESS type. The banner is removed in finish and onDestroy, and fonts are applied again to
 * the whole view tree on every resume.
 */
package nl.mividex.lib.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.MONotificationHandler;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.ui.CustomDialog;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOBaseActivity extends FragmentActivity implements MONotificationHandler, MOBaseActivityInterface{

    private InputMethodManager inputMethodManager;
    private CustomDialog progressDialog;
    /**
     * Created lazily and reused, so each new message replaces the one this view is showing.
     */
    private MONotificationView alertPopUp;

    @Override
    public void onError(String errorMessage) {
        // Delegates with showAsToast false, so the message appears as a banner rather than a
        // toast.
        onError(errorMessage, false);
    }

    @Override
    public void onError(String errorMessage, boolean showAsToast) {
        if (!TextUtils.isEmpty(errorMessage)) {
            if (alertPopUp == null) {
                alertPopUp = new MONotificationView(this);
            }
            alertPopUp.showCustomMessage(errorMessage, MONotification.NotificationType.ERROR, showAsToast);
        }

    }

    @Override
    public void onNotification(String message) {
        if (!TextUtils.isEmpty(message)) {
            if (alertPopUp == null) {
                alertPopUp = new MONotificationView(this);
            }
            // Plain notifications use the same SUCCESS styling as onSuccess.
            alertPopUp.showCustomMessage(message, MONotification.NotificationType.SUCCESS);
        }

    }

    @Override
    public void onSuccess(String message) {
        if (!TextUtils.isEmpty(message)) {
            if (alertPopUp == null) {
                alertPopUp = new MONotificationView(this);
            }
            alertPopUp.showCustomMessage(message, MONotification.NotificationType.SUCCESS);
        }

    }

    @Override
    public void onError(String errorMessage, Intent onClickIntent) {
        if (!TextUtils.isEmpty(errorMessage)) {
            if (alertPopUp == null) {
                alertPopUp = new MONotificationView(this);
            }
            // The intent is started when the user touches the banner.
            alertPopUp.showCustomMessage(errorMessage, MONotification.NotificationType.ERROR, onClickIntent);
        }

    }

    @Override
    public void onSuccess(String successMessage, boolean showAsToast) {
        if (!TextUtils.isEmpty(successMessage)) {
            if (alertPopUp == null) {
                alertPopUp = new MONotificationView(this);
            }
            alertPopUp.showCustomMessage(successMessage, MONotification.NotificationType.SUCCESS, showAsToast);
        }
    }

    @Override
    public void onWarning(String warningMessage) {
        if (!TextUtils.isEmpty(warningMessage)) {
            if (alertPopUp == null) {
                alertPopUp = new MONotificationView(this);
            }
            alertPopUp.showCustomMessage(warningMessage, MONotification.NotificationType.WARNING);
        }

    }

    @Override
    public void showProgressDialog() {
        // Only one dialog exists at a time, and a second call while it is shown does nothing. The
        // keyboard is hidden first and the dialog cannot be cancelled, so it stays until
        // dismissProgressDialog.
        if (progressDialog == null) {
            progressDialog = new CustomDialog(this, getResources().getString(R.string.loading));
            hideSoftInput();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets the next showProgressDialog create a new dialog.
            progressDialog = null;

        }
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available; no active network gives false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void hideSoftInput() {
        View currentFocus = getCurrentFocus();
        if (inputMethodManager == null) {
            inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        }
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (currentFocus != null)
            inputMethodManager.hideSoftInputFromWindow(
                    currentFocus.getWindowToken(), 0);
    }

    @Override
    public void finish() {
        if (alertPopUp != null) {
            // The banner is a view added straight to the window manager, not part of this
            // activity's layout, so it is taken down here explicitly.
            alertPopUp.removeCustomMessage();
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fonts are applied from the root view, so views added since the last resume get them too.
        MyOrderUtils.applyFonts(getWindow().getDecorView().getRootView(), this);
    }

    @Override
    protected void onDestroy() {
        if (alertPopUp != null) {
            alertPopUp.removeCustomMessage();
        }
        super.onDestroy();
    }
}
