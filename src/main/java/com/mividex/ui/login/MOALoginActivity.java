/*
 * Signs the user in from a "myorderv" verification link, then finishes once the wallets are
 * refreshed. The link arrives through onCreate or onNewIntent and is split into a type and a code.
 * The code is first tried as an email login under the stored user name and, if that fails, as a
 * phone verification. A successful session refreshes login data, basket, user and parking state,
 * may show a one-time Plot prompt, and then calls verifyWallets, which either opens wallet
 * migration or finishes with RESULT_OK. The plotPromptPending flag holds the wallet check back
 * until a button on the open prompt is pressed, and all requests share one progress dialog.
 */
package com.mividex.ui.login;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.app.notification.GCMNotificationHelper;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.ga.lib.GCMRegistrationListener;
import com.mividex.core.ga.lib.RegisterEnum;
import com.mividex.core.login.MOLoginActivityExtend;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.ui.dialog.CustomProgressDialog;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.profile.settings.SecurityActivity;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.utils.AppConstant;
import com.mividex.ui.utils.AppUtils;
import com.mividex.widget.utils.WidgetUtils;
import com.plotprojects.retail.android.Plot;
import com.plotprojects.retail.android.PlotConfiguration;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.ui.v2.wallet.MOWalletMigrationActivity;

/**
 * Extends {@link MOLoginActivityExtend}
 * This activity handles "myorderv://" verification links and signs the user in with the code they contain.
 */
public class MOALoginActivity extends MOLoginActivityExtend implements GCMRegistrationListener {
    public final static boolean VERIFY_PHONE_ON_ERROR = true;
    /**
     * {@link CustomProgressDialog}
     */
    private CustomProgressDialog progressDialog;
    /**
     * True while the Plot prompt is shown and the wallet check waits for its answer.
     */
    private boolean plotPromptPending;
    /**
     * {@link DialogInterface.OnClickListener}
     */
    private DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        // Accepting the prompt stores the three Plot flags, initialises Plot with the
        // configuration before enabling it, refreshes active tickets and turns push notifications
        // on, registering the device only when push is not configured yet. The dialog is dismissed
        // last, and onPlotPromptAnswered then starts the wallet check that the login handler held
        // back.
        @Override
        public void onClick(DialogInterface dialog, int which) {

            PlotConfiguration configuration = new PlotConfiguration("YOUR_PLOT_PUBLIC_KEY").setCooldownPeriod(1800);
            Plot.init(MOALoginActivity.this, configuration);
            SharedPreferences.Editor sharedPreference = MOSettingManager.getInstance(MOALoginActivity.this).getUserSharedPreference().edit();
            sharedPreference.putBoolean("plotConfigured", true);
            sharedPreference.putBoolean("plotSetUpDone", true);
            sharedPreference.putBoolean("plotEnabledByUser", true);
            // commit writes the flags synchronously, so they are stored before Plot is enabled
            // below.
            sharedPreference.commit();
            Plot.enable();
            MyOrderApplication.updateActiveTickets();

            // Also register device for push notifications
            if (!MyOrderApplication.isPushNotificationConfigured()) {
                MyOrderApplication.registerDeviceWithServer(MOALoginActivity.this, new GCMNotificationHelper());
            }
            // The push preference is set to true on every accept, including when the device was
            // registered before.
            MOSettingManager.getInstance(MOALoginActivity.this).getUserSharedPreference().edit().putBoolean(
                    MOALoginActivity.this.getString(R.string.key_pushnotification), true).commit();
            dialog.dismiss();
            onPlotPromptAnswered();


        }
    };
    /**
     * {@link DialogInterface.OnClickListener}
     */
    private DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {

        // Cancel closes the dialog and goes on with the login without Plot; the seen flag was
        // already stored when it was shown, so the prompt does not come back.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            onPlotPromptAnswered();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_order_app_name);
        // Only the launching intent is checked here; links sent to an instance that is already
        // running arrive through onNewIntent.
        checkMOrderURI(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkMOrderURI(intent);
    }

    @Override
    public void finish() {
        // getCallingActivity is null when this screen was not started for a result, so the main
        // screen is opened for the user to land on; a caller waiting for a result gets the result
        // instead.
        if (getCallingActivity() == null) {
            startActivity(new Intent(this, MyOrderActivity.class));
        }
        super.finish();
    }

    /**
     * This method is used to check uri from {@link Intent}
     *
     * @param intent
     */
    private boolean checkMOrderURI(Intent intent) {
        Uri intentData = intent.getData();
        // Only the exact scheme "myorderv" is handled; any other link starts no sign-in.
        if (intentData != null && intentData.getScheme().equals("myorderv")) {
            parseMyOrderVerificaitonURI(intentData, this);
        }
        // The result is false on every path, whether or not a link was handled.
        return false;
    }

    public static void parseMyOrderVerificaitonURI(Uri uri, final MOALoginActivity mContext) {
        if (uri != null) {
            String url = uri.toString();
            if (!TextUtils.isEmpty(url)) {
                url = url.replace("myorderv://", "");
                if (url.startsWith("/") && url.length() > 1) {
                    url = url.substring(1);
                }
                String[] segments = url.split("\\/");
                if (segments.length > 1) {
                    parseVerificationData(segments[0], segments[1], mContext);
                }
            }
        }
    }

    /**
     * The type segment is not read; every non-empty code takes the same path, starting with the
     * email login.
     */
    public static void parseVerificationData(String type, final String data,
                                             final MOALoginActivity activity) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // The dialog is shown before the request. The repeated call in getTokenForEmail adds no
        // second dialog, because showLoadingView creates one only when none exists.
        activity.showLoadingView(true);

        getTokenForEmail(data, activity);
    }

    /**
     * Sends the stored user name together with the code to login. On failure the same code is
     * passed to getTokenForPhone, so one link serves both email and phone verification.
     */
    public static void getTokenForEmail(final String data, final MOALoginActivity activity) {
        activity.showLoadingView(true);

        String email = MyOrder.getInstance().getUserName();
        String code = data;
        MyOrder.getInstance().login(email, code, new Response.Listener<MOSession>() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onResponse(MOSession response) {
                activity.showLoadingView(false);

                // This runs before the wallet check below because showing the prompt sets
                // plotPromptPending, and that flag decides whether verifyWallets runs now or later
                // from the dialog buttons.
                if (!MyOrderApplication.hasSeenPlotConfigurationNotification()) {
                    activity.startPushPlotConfiguration();
                }

                // commit is synchronous, which is why the ApplySharedPref lint warning is
                // suppressed on this method; it clears the stored showSuggestions value for the
                // signed-in user.
                MOSettingManager.getInstance(activity).getUserSharedPreference().edit().remove("showSuggestions").commit();

                AppUtils.refreshLoginData(response, activity);

                BasketUtils.getShoppingCart(activity);
                // User details, the parking session and the story refresh are fetched only for a
                // non-anonymous session.
                if (!response.isAnonymous()) {
                    AppUtils.getUser();
                    activity.getParkingSession();
                    MyOrderStateChangeManager.getInstance().notifyChange(MyOrderStateChangeManager.EVENT_UPDATE_USER_STORIES);
                }

                // if pin code issue flag set or not										
                if (TextUtils.isEmpty(MOSettingManager.getInstance(activity).getUserSharedPreference()
                        .getString("pinCodeIssue", null))) {
                    // When no pinCodeIssue value is stored (null or empty), the success text is
                    // queued as a WARNING message that opens SecurityActivity; when any value is
                    // stored, it is shown directly through onNotification.
                    MyOrderStateChangeManager.getInstance().putMessageInStack(
                            new MONotification(
                                    activity.getString(R.string.loginsuccessmsg), MONotification.NotificationType.WARNING,
                                    new Intent(activity, SecurityActivity.class)));
                } else {
                    activity.onNotification(activity.getString(R.string.loginsuccessful));
                }
                // This screen is finished only from verifyWallets, after the wallets respond and
                // any Plot prompt is answered.
                if (!activity.plotPromptPending) {
                    verifyWallets(activity);
                }
            }
        }, new Response.ErrorListener() {

            // Any error, whatever its cause, falls through to the phone check with the same code.
            @Override
            public void onErrorResponse(VolleyError error) {
                // The code may be a phone verification code instead
                getTokenForPhone(data, activity);
            }
        }, activity);
    }

    /**
     * Works like getTokenForEmail but calls verifyPhone; its success handler runs the same steps
     * in the same order.
     */
    public static void getTokenForPhone(final String data, final MOALoginActivity activity) {
        activity.showLoadingView(true);

        String phone = MyOrder.getInstance().getUserName();
        String code = data;
        MyOrder.getInstance().verifyPhone(phone, code, new Response.Listener<MOSession>() {
            @SuppressLint("ApplySharedPref")
            @Override
            public void onResponse(MOSession response) {
                activity.showLoadingView(false);

                if (!MyOrderApplication.hasSeenPlotConfigurationNotification()) {
                    activity.startPushPlotConfiguration();
                }

                MOSettingManager.getInstance(activity).getUserSharedPreference().edit().remove("showSuggestions").commit();

                AppUtils.refreshLoginData(response, activity);

                BasketUtils.getShoppingCart(activity);
                if (!response.isAnonymous()) {
                    AppUtils.getUser();
                    activity.getParkingSession();
                    MyOrderStateChangeManager.getInstance().notifyChange(MyOrderStateChangeManager.EVENT_UPDATE_USER_STORIES);
                }

                // if pin code issue flag set or not						
                if (TextUtils.isEmpty(MOSettingManager.getInstance(activity).getUserSharedPreference().getString("pinCodeIssue", null))) {
                    MyOrderStateChangeManager.getInstance().putMessageInStack(
                            new MONotification(
                                    activity.getString(R.string.loginsuccessmsg), MONotification.NotificationType.WARNING,
                                    new Intent(activity, SecurityActivity.class)));
                } else {
                    activity.onNotification(activity.getString(R.string.loginsuccessful));
                }
                if (!activity.plotPromptPending) {
                    verifyWallets(activity);
                }

            }
        }, new Response.ErrorListener() {

            // When both checks fail, the dialog is hidden and the verification screen is opened
            // for a result, carrying the phone error message, while this screen stays open.
            @Override
            public void onErrorResponse(VolleyError error) {
                // hide loading view and open the login verification screen
                activity.showLoadingView(false);

                Intent loginIntent = new Intent(activity,
                        MOLoginActivityExtend.class);
                loginIntent.putExtra(MOLoginActivityExtend.START_LOGIN_VERIFICATION, true);
                loginIntent.putExtra(MOLoginActivityExtend.ERROR_MESSAGE,
                        error.getMessage());

                activity.startActivityForResult(loginIntent, AppConstant.LOGIN_REQUEST_CODE);

            }
        }, activity);

    }

    /**
     * Keeps at most one dialog: showing when one exists, or hiding when none exists, does nothing.
     * Because the login, parking and wallet requests share it, the first response that hides it
     * closes it for every request still running.
     */
    public void showLoadingView(boolean show) {
        if (show && progressDialog == null) {
            progressDialog = new CustomProgressDialog(this);
            progressDialog.show();
            hideSoftInput();
        } else if (progressDialog != null && !show) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the prompt only when it has not been seen. The seen flag is stored right away, so the
     * prompt appears once even if neither button is pressed. Otherwise, if the user enabled Plot
     * earlier but Plot is not running, it is initialised and enabled again without asking.
     */
    public void startPushPlotConfiguration() {
        if (!MyOrderApplication.hasSeenPlotConfigurationNotification()) {
            // Display dialog to add Plot
            MOCustomAlertDialog.show(this, getString(R.string.notifications),
                    getString(R.string.plotinfo), getString(R.string.ok), getString(R.string.cancel),
                    positiveClickListener, negativeClickListener);
            // Set after the dialog is shown so that the login handler sees it and skips its own
            // verifyWallets call.
            plotPromptPending = true;
            SharedPreferences.Editor sharedPreference = MOSettingManager.getInstance(this).getUserSharedPreference()
                    .edit();
            sharedPreference.putBoolean("seenPushPlotConfigurationNotification", true);
            sharedPreference.commit();

        } else if (MyOrderApplication.isPlotEnabledByUser() && !Plot.isEnabled()) {
            PlotConfiguration configuration = new PlotConfiguration(
                    "YOUR_PLOT_PUBLIC_KEY")
                    .setCooldownPeriod(1800);
            Plot.init(this, configuration);
            Plot.enable();
            MyOrderApplication.updateActiveTickets();
        }
    }

    /**
     * The flag guard means the wallet check runs at most once per prompt, whichever button is
     * pressed.
     */
    private void onPlotPromptAnswered() {
        if (plotPromptPending) {
            plotPromptPending = false;
            verifyWallets(this);
        }
    }

    /**
     * Only a successful registration passes its id on; every other outcome is ignored.
     */
    @Override
    public void onRegister(RegisterEnum registerEnum, String registrationId) {
        switch (registerEnum) {
            case SUCCESS:
                AppUtils.registerDeviceKey(registrationId);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the current parking session; both callbacks use the application context for the
     * parking notification and the widget.
     */
    public void getParkingSession() {
        showLoadingView(true);

        ApiManager.getInstance().getParkingSessionDAO()
                .getParkingCurrentSession(new Response.Listener<ParkingSession>() {

                    @Override
                    public void onResponse(ParkingSession response) {
                        showLoadingView(false);

                        // A null response means there is no session, so any parking notification
                        // is dismissed.
                        if (response != null) {
                            ParkingUtils.checkParkingSession(response, true, MyOrderApplication.getAppContext());
                            WidgetUtils.updateForParkingWidget(response, MyOrderApplication.getAppContext());
                        } // Let's dismiss notification if there is no valid
                        // session
                        else {
                            ParkingUtils.dismissNotification(MyOrderApplication.getAppContext());
                        }
                    }
                }, new Response.ErrorListener() {

                    // On error only the dialog closes; the parking notification and widget stay as
                    // they were.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cancel loading view
                        showLoadingView(false);
                    }
                }, this);
    }

    /**
     * Refreshes the wallets as the last step of sign-in. If isPrimaryWalletMinitix holds, the
     * migration screen opens in login mode with its info screen, and this screen stays open.
     * Otherwise the screen finishes with RESULT_OK, and finish opens the main screen when no
     * caller is waiting for a result.
     */
    private static void verifyWallets(final MOALoginActivity activity) {
        activity.showLoadingView(true);

        MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
            @Override
            public void onResponse(MOWalletsResponse response) {
                activity.showLoadingView(false);

                if (MyOrder.getInstance().isPrimaryWalletMinitix()) {
                    activity.startActivity(new Intent(activity, MOWalletMigrationActivity.class)
                            .putExtra("EXTRA_USER_IS_LOGGING_IN", true)
                            .putExtra("SHOW_MIGRATION_INFO_SCREEN", true));
                } else {
                    activity.setResult(RESULT_OK);
                    activity.finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showLoadingView(false);
                // A failed wallet refresh still counts as a completed sign-in: the error is shown
                // and RESULT_OK is returned.
                activity.onError(error.getMessage());
                activity.setResult(RESULT_OK);
                activity.finish();
            }
        }, activity);
    }

    @Override
    public void onNotification(String message) {
        // Shows the message as a custom message of SUCCESS type.
        MyOrderStateChangeManager.getInstance().showCustomMessage(
                message, MONotification.NotificationType.SUCCESS);
    }
}
