/*
 * Sets up the process-wide application object and watches every activity of the process. On create
 * it runs a once-per-version preference migration, configures the MyOrder library (after a token
 * exchange if the migration asked for one), starts beacon monitoring and re-registers push. The
 * lifecycle callbacks and onTrimMemory share static flags: onTrimMemory marks the app as
 * backgrounded, with a timestamp, only when the last lifecycle event was a stop. A later create or
 * start of a non-splash activity 30 seconds or more after that calls securityScreenShown to ask
 * for a fingerprint or PIN. After login, loginDone reloads user, parking and loyalty-card data and
 * starts listening for Bluetooth changes, which drive beacon monitoring and beacon checkout.
 */
package com.mividex.app;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.mividex.app.notification.GCMNotificationHelper;
import com.mividex.beacon.BeaconHelper;
import com.mividex.core.Foreground;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.Ticket;
import com.mividex.core.app.CoreApplication;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.ga.lib.GCM;
import com.mividex.core.ga.lib.GCMNotificationListener;
import com.mividex.core.ga.lib.GCMRegistrationListener;
import com.mividex.core.ga.lib.RegisterEnum;
import com.mividex.core.image.ImageEditActivity;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.loyaltycard.utils.LCCUtils;
import com.mividex.mofuel.FuelCheckoutManager;
import com.mividex.parking.checkout.ParkingCheckoutManager;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.profile.settings.LoginPinCheckActivity;
import com.mividex.ui.splash.SplashActivity;
import com.mividex.ui.utils.AppUtils;
import com.plotprojects.retail.android.Plot;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.model.MOToken;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.ui.v2.wallet.MOWalletMigrationActivity;

/**
 * onCreate registers the application as its own ActivityLifecycleCallbacks, so the callback
 * methods below run for every activity of the process.
 */
public class MyOrderApplication extends CoreApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Time of the last move to background, recorded by onTrimMemory. It is only compared while
     * wasInBackground is true, and that flag is set together with this value.
     */
    private long lastTimeWhenAppWasINForground;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
        // be loaded on runtimes without native multidex support.
        MultiDex.install(this);
    }

    /**
     * Passed to the GCM constructor. registerDeviceWithServer creates a client only when this is
     * non-empty.
     */
    public static final String PROJECT_ID = "YOUR_GCM_PROJECT_ID";

    /**
     * Created by the first registerDeviceWithServer call and reused afterwards, so later calls
     * register again with the listeners given the first time.
     */
    private static GCM gcm;

    /**
     * Name of the last lifecycle callback across all activities ("Create", "Start", "Resume",
     * "Pause", "Stop", "Destroy"). onTrimMemory treats "Stop" as the app going to background.
     */
    public static String stateOfLifeCycle = "";

    /**
     * Set only by onTrimMemory. Create, start and destroy of any activity clear it, so each
     * background marking leads to at most one security check.
     */
    public static boolean wasInBackground = false;
    /**
     * Makes the wallet migration check in onActivityStarted run once per process.
     */
    private static boolean madeMigrationCheck = false;

    /**
     * Set when a splash activity is created or the app goes to background. Cleared when any other
     * activity is destroyed.
     */
    public static boolean performRateCheck = true;

    /**
     * Set by migrateToNewVersion for the 7.13 migration. onCreate then exchanges the token before
     * configuring the library and clears the flag on either result.
     */
    public static boolean shouldExchange = false;

    /**
     * Set checkout manager. A parking or fuel checkout manager is also mirrored
     * into a freshly reset core checkout manager.
     *
     * @param checkoutManager
     */
    @Override
    public void setCheckoutManager(Object checkoutManager) {
        // The base handling runs for every manager type. Types other than parking and fuel get
        // nothing more.
        super.setCheckoutManager(checkoutManager);
        if (checkoutManager instanceof ParkingCheckoutManager) {

            ParkingCheckoutManager parkingCheckoutManager = (ParkingCheckoutManager) checkoutManager;
            // Parking state is copied field by field into the reset core manager: licence plate,
            // session, garage response and order.
            CheckoutManager coreCheckoutManager = CheckoutManager.resetCheckoutManager();

            coreCheckoutManager.setLicensePlate(parkingCheckoutManager.getLicensePlate());
            coreCheckoutManager.setParkingSession(parkingCheckoutManager.getParkingSession());
            coreCheckoutManager.setGarageParkingResponse(parkingCheckoutManager.getGarageParkingResponse());
            coreCheckoutManager.setMOOrderV2(parkingCheckoutManager.getMOOrder());
            // Any parking order type other than PARKING is mapped to GARAGE in the core manager.
            if (parkingCheckoutManager.getOrderType() == ParkingCheckoutManager.CheckoutOrderType.PARKING) {
                coreCheckoutManager.setOrderType(CheckoutManager.CheckoutOrderType.PARKING);
            } else {
                coreCheckoutManager.setOrderType(CheckoutManager.CheckoutOrderType.GARAGE);
            }
        } else if (checkoutManager instanceof FuelCheckoutManager) {
            // Fuel checkout copies the cart, the order and the pump number, and always sets the
            // FUEL order type.
            FuelCheckoutManager fuelCheckoutManager = (FuelCheckoutManager) checkoutManager;
            CheckoutManager coreCheckoutManager = CheckoutManager.resetCheckoutManager();

            coreCheckoutManager.setShoppingCart(fuelCheckoutManager.getShoppingCart());
            coreCheckoutManager.setMOOrderV2(fuelCheckoutManager.getMOOrder());
            coreCheckoutManager.setPumpNumber(fuelCheckoutManager.getPumNumber());

            coreCheckoutManager.setOrderType(CheckoutManager.CheckoutOrderType.FUEL);
        }
    }

    /**
     * Configures the library with the application context. onCreate calls it either directly or
     * from the token-exchange callbacks.
     */
    private void configure() {
        MyOrder.getInstance().configure(getApplicationContext(), null,
                null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the label-based app name (see getApplicationName) and literal version values
        // with the library.
        MyOrder.getInstance().setAppInformation(getApplicationName(this), "7.15", 640);
        // Must run before the shouldExchange check below, because this migration is what may set
        // that flag.
        migrateToNewVersion();

        if (shouldExchange) {
            // Both the success and the error listener configure the library and clear the flag, so
            // configuration happens whatever the exchange result. It happens only once a response
            // arrives.
            MyOrder.getInstance().exchangeToken(new Response.Listener<MOToken>() {

                @Override
                public void onResponse(MOToken response) {
                    configure();
                    shouldExchange = false;
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    configure();
                    shouldExchange = false;
                }
            }, getAppContext());
        } else {
            configure();
        }

        MyOrder.getInstance().setImageEditActivity(ImageEditActivity.class);
        // The loyalty card flags (home banner closed, device cards uploaded) as stored.
        LCCUtils.isShowLoyaltyCardView(this);
        MyOrder.getInstance().setEnableFacebookLogin(true);

        // The pinned key is added for every package name except com.mividex.app.
        if (!getApplicationContext().getPackageName().equals("com.mividex.app")) {
            MyOrder.getInstance().addPinnedKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7H5TAbJI3YMNPZsjPe3av7D0wNODL+Cj0D+Kh3c9Rj6agDZG3gtZf+qadn/4hfFCvXue42ryYePvrmKfVNXWzBFPUELFc9jIe2r1OrelqSEKF5wk3O6G23pWzQdOD27FaQoFr93XBoRbsWBm6gjyLHGoyocn0wyovdPmXh+T8FiKQCCeWlHDnJ1TETqrjReC5ZfrSlj+wsu5N+1cCzGVmfQF+gSKpoSu4N7xoXs+sktXt4RAgQXljGkSYuo2AaoB7voX7pdo+Glftq/ro7IVnJcILdrCN3oSGEdp/obtV9CSbGdrB1y3SPVE/z3VW51IzsmoXVfc21yKK2fKEZ8WpQIDAQAB");
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        // From here on, lifecycle events of every activity reach the callbacks in this class.
        registerActivityLifecycleCallbacks(this);
        // Replaces any helper that getBeaconHelper created earlier. Monitoring starts whether or
        // not a user is logged in.
        mBeaconHelper = new BeaconHelper();
        mBeaconHelper.startIBeaconMonitoring();
        // The Bluetooth receiver is registered here only for a valid login. loginDone registers it
        // after a later login.
        if (MyOrder.getInstance().isValidLogin()) {
            registerForBluetoothChanges();
        }

        Foreground.init(this);

        // With push on, a new process hands push messages to the notification helper again and
        // reports the registration as the screens that turn push on do.
        if (isPushNotificationConfigured()) {
            registerDeviceWithServer(new GCMRegistrationListener() {
                @Override
                public void onRegister(RegisterEnum registerEnum, String registrationId) {
                    if (registerEnum == RegisterEnum.SUCCESS) {
                        AppUtils.registerDeviceKey(registrationId);
                    }
                }
            }, new GCMNotificationHelper());
        }
    }

    /**
     * Uses the label resource when one is set. A labelRes of 0 means the label is plain text kept
     * in nonLocalizedLabel, so that text is returned instead.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    private static BeaconHelper mBeaconHelper;

    /**
     * Creates a helper only if onCreate has not yet set one. loginDone uses this to restart
     * monitoring.
     */
    public static BeaconHelper getBeaconHelper() {

        if (mBeaconHelper == null) {
            mBeaconHelper = new BeaconHelper();
        }
        return mBeaconHelper;
    }

    /**
     * Synchronized, so concurrent callers share one GCM client. The listeners are used only when
     * the client is created; later calls just call register on the existing client.
     */
    public static synchronized void registerDeviceWithServer(GCMRegistrationListener listener,
                                                             GCMNotificationListener notificationListener) {
        if (gcm != null) {
            gcm.register();
        } else {

            // With an empty PROJECT_ID nothing is created and the registration listener is never
            // called.
            if (!TextUtils.isEmpty(PROJECT_ID)) {
                gcm = new GCM(getAppContext(), PROJECT_ID, listener, notificationListener);
                gcm.register();
            }
        }
    }

    /**
     * Each flag getter below reads a boolean from the user shared preferences and returns false
     * when the key was never written.
     */
    public static boolean hasSeenPlotConfigurationNotification() {
        return MOSettingManager.getInstance(getAppContext()).getUserSharedPreference()
                .getBoolean("seenPushPlotConfigurationNotification", false);
    }

    public static boolean isPlotNotificationConfigured() {
        return MOSettingManager.getInstance(getAppContext()).getUserSharedPreference()
                .getBoolean("plotConfigured", false);
    }

    public static boolean isPlotSetUpDone() {
        return MOSettingManager.getInstance(getAppContext()).getUserSharedPreference()
                .getBoolean("plotSetUpDone", false);
    }

    /**
     * onCreate registers for push again only when this is true.
     */
    public static boolean isPushNotificationConfigured() {
        return MOSettingManager.getInstance(getAppContext()).getUserSharedPreference()
                .getBoolean("pushNotificationRegistrationDone", false);
    }

    public static boolean isPlotEnabledByUser() {
        return MOSettingManager.getInstance(getAppContext()).getUserSharedPreference()
                .getBoolean("plotEnabledByUser", false);
    }

    /**
     * For every session it runs the base handling, then refreshes login data, basket and
     * favourites. Non-anonymous sessions also fetch user, parking session and loyalty cards and
     * turn on beacon and Bluetooth handling.
     */
    @Override
    public void loginDone(MOSession session) {
        super.loginDone(session);
        AppUtils.refreshLoginData(session, this);
        BasketUtils.getShoppingCart(this);
        ApiManager.getInstance().getFavouriteDAO().clearFavoriteCache();
        if (!session.isAnonymous()) {
            AppUtils.getUser();
            // A non-null current session updates the parking state; a null response dismisses the
            // parking notification. Errors are ignored, so any notification already shown stays.
            ApiManager.getInstance().getParkingSessionDAO()
                    .getParkingCurrentSession(new Response.Listener<ParkingSession>() {

                        @Override
                        public void onResponse(ParkingSession response) {
                            if (response != null) {

                                ParkingUtils.checkParkingSession(response, true, getAppContext());
                            } else {
                                ParkingUtils.dismissNotification(getAppContext());
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }, this);
            MyOrderStateChangeManager.getInstance().notifyChange(MyOrderStateChangeManager.EVENT_UPDATE_USER_STORIES);
            // On success a broadcast tells the loyalty card widget to update. The returned list is
            // not used here, and errors are ignored.
            ApiManager.getInstance().getLoyaltyCardDAO().getCards(new Response.Listener<List<LoyaltyCard>>() {

                @Override
                public void onResponse(List<LoyaltyCard> response) {
                    Intent intent = new Intent(IntentEnum.ACTION_WIDGET_LOYALTY_CARD_UPDATE.getActionString());
                    getAppContext().sendBroadcast(intent);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, this);
            // Monitoring restarts through getBeaconHelper. The receiver registration is guarded,
            // so repeated logins register it only once.
            getBeaconHelper().startIBeaconMonitoring();
            registerForBluetoothChanges();
        }
    }

    /**
     * For a non-splash activity, an install without the IS_MIGRATED flag is sent to the splash
     * screen in a new task and the created activity is finished. Otherwise, after a background
     * period of at least 30 seconds, the security screen is requested. Creating the splash
     * activity turns the rate check back on.
     */
    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        if (!(activity instanceof SplashActivity)) {
            if (!MOSettingManager.getInstance(getAppContext()).getUserSharedPreference()
                    .getBoolean("IS_MIGRATED", false)) {
                wasInBackground = false;
                Intent intent = new Intent(activity, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                activity.finish();
            } else if (wasInBackground && System.currentTimeMillis() - lastTimeWhenAppWasINForground >= 1000 * 30) {
                wasInBackground = false;
                // Identification reports its outcome through onFinished. The activity being opened
                // is closed for any status other than 0 or 100.
                MyOrderApplication.securityScreenShown(activity, new SpassFingerprint.IdentifyListener() {
                    @Override
                    public void onFinished(int eventStatus) {
                        if (eventStatus != 0 &&
                                eventStatus != 100) {
                            activity.finish();
                        }
                    }

                    @Override
                    public void onReady() {
                        Log.e("TouchID", "identify state is ready");
                    }

                    @Override
                    public void onStarted() {
                        Log.e("TouchID", "User touched fingerprint sensor!");
                    }
                });
            }
        } else {
            performRateCheck = true;
        }
        // Cleared for every activity, including the redirect and splash cases, so
        // onActivityStarted for the same activity does not repeat the check.
        wasInBackground = false;
        stateOfLifeCycle = "Create";
    }

    /**
     * Repeats the background and 30-second check for activities that are restarted without being
     * created again, since those get a start but no create callback.
     */
    @Override
    public void onActivityStarted(final Activity activity) {
        stateOfLifeCycle = "Start";
        if (!(activity instanceof SplashActivity)) {
            if (wasInBackground && System.currentTimeMillis() - lastTimeWhenAppWasINForground >= 1000 * 30) {
                MyOrderApplication.securityScreenShown(activity, new SpassFingerprint.IdentifyListener() {
                    @Override
                    public void onFinished(int eventStatus) {
                        if (eventStatus != 0 &&
                                eventStatus != 100) {
                            activity.finish();
                        }
                    }

                    @Override
                    public void onReady() {
                        Log.e("TouchID", "identify state is ready");
                    }

                    @Override
                    public void onStarted() {
                        Log.e("TouchID", "User touched fingerprint sensor!");
                    }
                });
            }
        }
        wasInBackground = false;

        // The flag is set before the request, so only the first started activity that is neither
        // splash nor PIN check triggers the wallet refresh. A failed refresh is not repeated in
        // this process, and no error listener is passed.
        if (!madeMigrationCheck &&
                !(activity instanceof SplashActivity)
                && !(activity instanceof LoginPinCheckActivity)) {
            madeMigrationCheck = true;
            MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
                @Override
                public void onResponse(MOWalletsResponse response) {
                    MOWallet primaryWallet = MyOrder.getInstance().getPrimaryWallet();
                    // Only a primary wallet flagged as MTX opens the migration screen, started
                    // from the activity that triggered the check.
                    if (primaryWallet != null && primaryWallet.isMTXWallet()) {
                        // Show the wallet migration screen.
                        Intent i = new Intent(MyOrderApplication.this, MOWalletMigrationActivity.class);
                        i.putExtra("EXTRA_USER_IS_LOGGING_IN", true);
                        i.putExtra("SHOW_MIGRATION_INFO_SCREEN", true);
                        activity.startActivity(i);
                    }
                }
            }, null, this);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume and pause switch the inherited running flag, so it is true only between an
        // activity's resume and its pause.
        stateOfLifeCycle = "Resume";
        isAppRunning = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        stateOfLifeCycle = "Pause";
        isAppRunning = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop followed by an onTrimMemory call is what marks the app as backgrounded.
        stateOfLifeCycle = "Stop";
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Destroying any activity other than the splash turns off the rate check until the next splash
     * creation or background move.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        wasInBackground = false;
        if (!(activity instanceof SplashActivity)) {
            performRateCheck = false;
        }
        stateOfLifeCycle = "Destroy";
    }

    @Override
    public void onTrimMemory(int level) {

        // The level is not examined: any trim while the last event was a stop counts as going to
        // background and records the time used by the 30-second check. A trim after a later start
        // or resume does nothing.
        if (stateOfLifeCycle.equals("Stop")) {
            //app going to background
            wasInBackground = true;
            performRateCheck = true;
            lastTimeWhenAppWasINForground = System.currentTimeMillis();
        }
        super.onTrimMemory(level);
    }

    /**
     * Returns true when a fingerprint dialog or the PIN activity was started, or when the activity
     * is itself the PIN check. It returns false without a valid login, or when touch ID is off and
     * no pinCodeIssue value is stored. The PIN activity is started for result with request code
     * 1234, which the calling activity receives.
     */
    public static boolean securityScreenShown(Activity activity, SpassFingerprint.IdentifyListener identifyListener) {
        boolean securityScreen = false;

        if (!(activity instanceof LoginPinCheckActivity)) {
            if (MyOrder.getInstance().isValidLogin()) {
                SpassFingerprint mSpassFingerprint = null;
                if (MOSettingManager.getInstance(MyOrderApplication.getAppContext()).getUserSharedPreference().getBoolean("touchIdEnable", false)) {

                    Spass mSpass = new Spass();
                    boolean isFingerprintEnabled = false;
                    // A failed initialization is swallowed and only leaves fingerprint
                    // unavailable, which leads to the PIN screen below.
                    try {
                        mSpass.initialize(activity);
                        isFingerprintEnabled = true;
                    } catch (Exception e) {
                    }

                    if (isFingerprintEnabled && mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
                        mSpassFingerprint = new SpassFingerprint(activity);

                    }

                    // The current time is committed as APPBACKGROUNDTIMESTAMP whether or not a
                    // fingerprint can be used.
                    MOSettingManager.getInstance(
                            MyOrderApplication.getAppContext())
                            .getUserSharedPreference().edit()
                            .putLong("APPBACKGROUNDTIMESTAMP", System.currentTimeMillis()).commit();

                    // With no fingerprint object, or no enrolled finger, the PIN screen is used
                    // instead.
                    if (mSpassFingerprint != null && mSpassFingerprint.hasRegisteredFinger()) {
                        try {
                            securityScreen = true;
                            mSpassFingerprint.startIdentifyWithDialog(activity, identifyListener, true);
                        } catch (IllegalStateException e) {
                            Log.e("TouchID", "Exception: " + e);
                            activity.startActivityForResult(new Intent(activity, LoginPinCheckActivity.class), 1234);
                            securityScreen = true;
                        }
                    } else {
                        activity.startActivityForResult(new Intent(activity, LoginPinCheckActivity.class), 1234);
                        securityScreen = true;
                    }
                } else {
                    // With touch ID off, a PIN check is needed only when a pinCodeIssue string is
                    // stored; otherwise nothing is shown and the result is false.
                    if (MOSettingManager.getInstance(MyOrderApplication.getAppContext()).getUserSharedPreference().getString("pinCodeIssue", null) != null) {
                        activity.startActivityForResult(new Intent(activity, LoginPinCheckActivity.class), 1234);
                        MOSettingManager.getInstance(
                                MyOrderApplication.getAppContext())
                                .getUserSharedPreference().edit()
                                .putLong("APPBACKGROUNDTIMESTAMP", System.currentTimeMillis()).commit();

                        securityScreen = true;
                    }
                }
            }
        } else {
            // The pin check screen itself already is the security screen.
            securityScreen = true;
        }
        return securityScreen;
    }

    public static Typeface getRegularFont() {
        return MOSettingManager.getInstance(MyOrderApplication.getAppContext()).getRegularFont();
    }

    /**
     * Set on the first registration so mReceiver is never registered twice.
     */
    private boolean bluetoothReceiverRegistered = false;
    /**
     * Acts only while the login is valid. Bluetooth turning fully on restarts beacon monitoring,
     * and turning fully off checks out of the stored connected beacon. Intermediate states are
     * ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (MyOrder.getInstance().isValidLogin()) {
                // Bluetooth state changed
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                    // A missing extra defaults to ERROR, which falls to the default branch and
                    // does nothing.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);

                    switch (state) {

                        case BluetoothAdapter.STATE_ON:
                            mBeaconHelper.startIBeaconMonitoring();

                            break;

                        case BluetoothAdapter.STATE_OFF:

                            // Check out of the connected beacon once bluetooth is off.
                            if (MOSettingManager.getInstance(context).getConnectedBeacon() != null) {
                                // The checkout is sent without listeners, and the stored beacon is
                                // cleared straight away without waiting for the result.
                                ApiManager.getInstance().getMerchantDAO()
                                        .beaconCheckout(MOSettingManager.getInstance(context).getConnectedBeacon(), null, null, context);
                                MOSettingManager.getInstance(context).setConnectedBeacon(null);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    };

    private void registerForBluetoothChanges() {

        if (!bluetoothReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The broadcast is not sticky, so registerReceiver returns null here.
            registerReceiver(mReceiver, filter);
            bluetoothReceiverRegistered = true;
        }

    }

    private void unregisterForBluetoothChanges() {
        if (bluetoothReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Builds a comma-separated list of merchant ids, each wrapped in angle brackets, from the
     * tickets stored in the local database. For example, merchant ids 12 and 7 give "<12>,<7>".
     * The comma is left off after the last entry.
     */
    public static void updateActiveTickets() {
        List<Ticket> ticketList = ApiManager.getInstance().getTicketDAO().getTicketListFromDB();
        String activeTicketString = "";
        for (int i = 0; i < ticketList.size(); i++) {
            Ticket ticket = ticketList.get(i);
            if (i != ticketList.size() - 1) {
                activeTicketString += "<" + ticket.getMerchantId() + ">,";
            } else {
                activeTicketString += "<" + ticket.getMerchantId() + ">";
            }
        }
        // With no stored tickets the loop adds nothing, so "none" is sent instead of an empty
        // string.
        if (activeTicketString.isEmpty()) {
            activeTicketString = "none";
        }
        // The segmentation property is set only while Plot is enabled. Otherwise the built string
        // is discarded.
        if (Plot.isEnabled()) {
            Plot.setStringSegmentationProperty("active_tickets", activeTicketString);
        }
    }

    /**
     * Perform logic at first time a user upgrades the app.
     */
    private void migrateToNewVersion() {
        // The done flag is keyed by the installed versionName in the app data preferences, so each
        // version runs this once. If the package lookup fails, nothing runs.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pInfo != null) {
            String version = pInfo.versionName;
            boolean migrationDone = MOSettingManager.getInstance(MyOrderApplication.getAppContext())
                    .getAppDataPreference()
                    .getBoolean(version, false);
            // On the first launch of 7.13, no "7.13" key exists. The rate-app values are reset,
            // shouldExchange may be set, and "7.13"=true is committed, so later launches skip this
            // block.
            if (!migrationDone) {
                // App is being used for the first time after update.
                // Reset some values in shared prefs.
                AppUtils.setHideRateAppNotification(false);
                AppUtils.setPlacedOrderCount(0);
                AppUtils.setMaxPlacedOrderCountForNotification(5);

                // Run specific migration if necessary
                if (version.equals("7.13")) {
                    // The exchange is flagged only when there is no token yet but a session with a
                    // non-empty key exists.
                    if (MyOrder.getInstance().getMOToken() == null) {
                        if (MyOrder.getInstance().getMOSession() != null
                                && !TextUtils.isEmpty(MyOrder.getInstance().getMOSession().getKey())) {
                            shouldExchange = true;
                        }
                    }
                }
                // Save the settings
                MOSettingManager.getInstance(MyOrderApplication.getAppContext())
                        .getAppDataPreference()
                        .edit()
                        .putBoolean(version, true).commit();
            }
        }
    }
}
