/*
 * Verifies a registration deep link and then closes the registration screen. onCreate and
 * onNewIntent pass each incoming intent to checkMOrderURI, which splits a "myorderv" URI into type
 * and token and sends the token with the stored user name to verifyRegistration. A successful
 * response refreshes login, cart and, for non-anonymous sessions, user and parking data, and may
 * show a one-time Plot and push prompt. While that prompt is open, plotPromptPending holds back
 * finishVerification until either button calls onPlotPromptAnswered. progressDialog is the single
 * loading dialog shared by the verification and parking requests.
 */
package com.mividex.ui.register;

import android.app.Activity;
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
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.ui.dialog.CustomProgressDialog;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.profile.settings.SetPinCodeActivity;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.utils.AppUtils;
import com.mividex.widget.utils.WidgetUtils;
import com.plotprojects.retail.android.Plot;
import com.plotprojects.retail.android.PlotConfiguration;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.ui.v2.register.MORegisterActivity;

public class MOARegisterActivity extends MORegisterActivity implements GCMRegistrationListener {

    /**
     * The one loading dialog managed by showLoadingView; it is null whenever nothing is showing,
     * so repeated show calls never stack dialogs.
     */
    private CustomProgressDialog progressDialog;
    /**
     * True while the Plot prompt is shown and finishing waits for its answer.
     */
    private boolean plotPromptPending;
    /**
     * Whether the PIN screen opens once this screen finishes.
     */
    private boolean openPinCode;

    /**
     * Accepting the prompt initialises and enables Plot, stores the three Plot flags, registers
     * for push if needed, switches the push preference on and then releases the deferred finish.
     */
    private DialogInterface.OnClickListener positiveClickListener
            = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            PlotConfiguration configuration = new PlotConfiguration("YOUR_PLOT_PUBLIC_TOKEN")
                    .setCooldownPeriod(1800);
            Plot.init(MOARegisterActivity.this, configuration);
            // commit() writes synchronously, so the flags are stored before Plot is enabled.
            SharedPreferences.Editor sharedPreference = MOSettingManager.getInstance(MOARegisterActivity.this).getUserSharedPreference().edit();
            sharedPreference.putBoolean("plotConfigured", true);
            sharedPreference.putBoolean("plotSetUpDone", true);
            sharedPreference.putBoolean("plotEnabledByUser", true);
            sharedPreference.commit();
            Plot.enable();
            MyOrderApplication.updateActiveTickets();
            // Server registration is skipped when push is already configured; this activity
            // receives the result through onRegister.
            if (!MyOrderApplication.isPushNotificationConfigured()) {
                MyOrderApplication.registerDeviceWithServer(MOARegisterActivity.this, new GCMNotificationHelper());
            }
            MOSettingManager.getInstance(MOARegisterActivity.this)
                    .getUserSharedPreference().edit()
                    .putBoolean(MOARegisterActivity.this.getString(R.string.key_pushnotification), true).commit();
            dialog.dismiss();
            // The dialog is dismissed first because onPlotPromptAnswered may finish the activity.
            onPlotPromptAnswered();
        }
    };

    /**
     * Declining stores nothing here and only releases the deferred finish.
     */
    private DialogInterface.OnClickListener negativeClickListener
            = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            onPlotPromptAnswered();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkMOrderURI(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the loading dialog from outliving the activity's window.
        showLoadingView(false);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link delivered to a running instance arrives only as this parameter, because
        // getIntent() still returns the original launch intent.
        checkMOrderURI(intent);
    }

    @Override
    public void finish() {
        // Open the main screen when this activity was not started for a result
        if (getCallingActivity() == null) {
            startActivity(new Intent(this, MyOrderActivity.class));
        }
        super.finish();
    }

    private boolean checkMOrderURI(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null && uri.getScheme().equals("myorderv")) {
            parseMyOrderVerificaitonURI(uri, this);
        }
        return false;
    }

    public static void parseMyOrderVerificaitonURI(Uri url, final MOARegisterActivity mContext) {
        if (url != null) {
            String regURL = url.toString();
            if (!TextUtils.isEmpty(regURL)) {
                regURL = regURL.replace("myorderv" + "://", "");
                if (regURL.startsWith("/") && regURL.length() > 1) {
                    regURL = regURL.substring(1);
                }
                String[] segments = regURL.split("\\/");
                if (segments.length > 1) {
                    parseVerificationData(segments[0], segments[1], mContext);
                }
            }
        }
    }

    /**
     * Only the token and the stored user name are sent, and the type is not used. If either is
     * empty, nothing happens and no loading view appears.
     */
    public static void parseVerificationData(String type, String token, final MOARegisterActivity activity) {
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(MyOrder.getInstance().getUserName())) {
            activity.showLoadingView(true);
            MyOrder.getInstance().verifyRegistration(token, MyOrder.getInstance().getUserName(), new Response.Listener<MOSession>() {
                @Override
                public void onResponse(MOSession moSession) {
                    activity.showLoadingView(false);
                    // When the prompt is shown, plotPromptPending becomes true, and the check at
                    // the end of this callback then leaves finishing to the dialog buttons.
                    if (!MyOrderApplication.hasSeenPlotConfigurationNotification()) {
                        activity.startPushPlotConfiguration();
                    }
                    MOSettingManager.getInstance(activity).getUserSharedPreference().edit().remove("showSuggestions").commit();
                    AppUtils.refreshLoginData(moSession, activity);
                    BasketUtils.getShoppingCart(activity);
                    // Anonymous sessions skip the user fetch, the parking lookup and the
                    // user-stories update.
                    if (!moSession.isAnonymous()) {
                        AppUtils.getUser();
                        // getParkingSession shows the loading view again right after it was hidden
                        // above.
                        activity.getParkingSession();
                        MyOrderStateChangeManager.getInstance().notifyChange(MyOrderStateChangeManager.EVENT_UPDATE_USER_STORIES);
                    }
                    // Reset on every verification so that an earlier result cannot open the PIN
                    // screen.
                    activity.openPinCode = false;
                    // reSetPinCodeIssue is a one-shot flag: it is cleared here and opens the PIN
                    // screen instead of showing the success message.
                    if (MOSettingManager.getInstance(activity).getUserSharedPreference().getBoolean("reSetPinCodeIssue", false)) {
                        SharedPreferences.Editor sharedPreference = MOSettingManager.getInstance(activity).getUserSharedPreference().edit();
                        sharedPreference.putBoolean("reSetPinCodeIssue", false);
                        sharedPreference.apply();
                        activity.openPinCode = true;
                    } else {
                        activity.onNotification(activity.getString(R.string.mofuseraccountverifiedsuccess));
                    }
                    // Any Plot prompt is answered before the screen finishes.
                    if (!activity.plotPromptPending) {
                        activity.finishVerification();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    activity.showLoadingView(false);
                    activity.onError(volleyError.getMessage());
                }
            }, activity);
        }
    }

    /**
     * Reached either directly from the verification response or from onPlotPromptAnswered once the
     * prompt has been answered.
     */
    private void finishVerification() {
        setResult(Activity.RESULT_OK);
        finish();
        // Started after finish() so the PIN screen sits above the main screen.
        if (openPinCode) {
            startActivity(new Intent(this, SetPinCodeActivity.class));
        }
    }

    /**
     * Acts only while a prompt is deferring the finish. The flag is cleared first, so a second
     * call cannot finish twice.
     */
    private void onPlotPromptAnswered() {
        if (plotPromptPending) {
            plotPromptPending = false;
            finishVerification();
        }
    }

    /**
     * Showing while a dialog already exists, or hiding when none exists, does nothing.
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
     * On the first call, shows the prompt and stores seenPushPlotConfigurationNotification as soon
     * as it is shown, not when it is answered. Otherwise, it only restarts Plot when the user
     * enabled it and it is currently off.
     */
    public void startPushPlotConfiguration() {
        if (!MyOrderApplication.hasSeenPlotConfigurationNotification()) {
            MOCustomAlertDialog.show(MOARegisterActivity.this, getString(R.string.notifications), getString(R.string.plotinfo), getString(R.string.ok), getString(R.string.cancel),
                    positiveClickListener, negativeClickListener);
            // This flag makes parseVerificationData leave finishing to the dialog buttons.
            plotPromptPending = true;
            SharedPreferences.Editor sharedPreference = MOSettingManager.getInstance(MOARegisterActivity.this).getUserSharedPreference().edit();
            sharedPreference.putBoolean("seenPushPlotConfigurationNotification", true);
            sharedPreference.commit();
        } else {
            if (MyOrderApplication.isPlotEnabledByUser() && !Plot.isEnabled()) {
                PlotConfiguration configuration = new PlotConfiguration("YOUR_PLOT_PUBLIC_TOKEN")
                        .setCooldownPeriod(1800);
                Plot.init(MOARegisterActivity.this, configuration);
                Plot.enable();
                MyOrderApplication.updateActiveTickets();
            }
        }
    }

    /**
     * Only SUCCESS is handled, and its message is passed on as the device key. Every other result
     * is ignored.
     */
    @Override
    public void onRegister(RegisterEnum registerEnum, String message) {
        switch (registerEnum) {
            case SUCCESS:
                AppUtils.registerDeviceKey(message);
                break;
        }
    }

    /**
     * A non-null session updates the parking notification and widget, while null dismisses the
     * notification. Both paths use the application context because this activity may already be
     * finishing. Errors only hide the loading view.
     */
    public void getParkingSession() {
        showLoadingView(true);
        ApiManager.getInstance().getParkingSessionDAO().getParkingCurrentSession(new Response.Listener<ParkingSession>() {
            @Override
            public void onResponse(ParkingSession parkingSession) {
                showLoadingView(false);
                if (parkingSession != null) {
                    ParkingUtils.checkParkingSession(parkingSession, true, MyOrderApplication.getAppContext());
                    WidgetUtils.updateForParkingWidget(parkingSession, MyOrderApplication.getAppContext());
                } else {
                    ParkingUtils.dismissNotification(MyOrderApplication.getAppContext());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showLoadingView(false);
            }
        }, this);
    }

    /**
     * Used for the account-verified message, which is shown as a success notification.
     */
    @Override
    public void onNotification(String message) {
        MyOrderStateChangeManager.getInstance().showCustomMessage(message, MONotification.NotificationType.SUCCESS);
    }

}
