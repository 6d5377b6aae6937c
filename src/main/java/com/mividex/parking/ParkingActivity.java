/*
 * Hosts the parking screen and decides whether it shows the new-parking fragment or the
 * current-session fragment, based on the current session fetched from the API on each resume once
 * the user is logged in. Extras on the launch intent pick a pending notification action in
 * ParkingUtils and are later passed as arguments to a newly created session fragment. Intents that
 * reach the running instance either rebroadcast an iDEAL payment callback or ask the shown session
 * fragment to extend or stop. A static reference to the live instance is kept between onCreate and
 * onDestroy, and static helpers store and read the parked coordinates in the default shared
 * preferences.
 */
package com.mividex.parking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.mividex.core.BaseActivity;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.utils.CoreUtils;
import com.mividex.parking.enums.ParkingNotificationActionEnum;
import com.mividex.parking.garage.GarageParkingActivity;
import com.mividex.parking.utils.ParkingUtils;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.MONotificationHandler;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.ui.v2.login.MOLoginActivity;

public class ParkingActivity extends BaseActivity implements FragmentChangeListener, MONotificationHandler {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
     */
    private static ParkingActivity sActivity = null;
    /**
     * The fragment is replaced only when it is of the other type, so the instanceof checks on this
     * field decide whether a swap is needed.
     */
    private Fragment currentFragment; // Keeps track of current displayed fragment
    /**
     * Starts as the launch intent's extras and is replaced by onNewIntent when a later intent
     * carries extras; a newly created session fragment gets it as arguments.
     */
    private Bundle extras;
    /**
     * Read from the launch intent; the city menu item shows its message only when this is
     * non-null.
     */
    private MerchantType currentMerchantType;

    /**
     * onActivityResult checks this code to detect the return from the login screen.
     */
    private static final int LOGIN_REQUEST_CODE = 0;

    /**
     * Returns null before any onCreate or after onDestroy, so callers must check for null.
     */
    public static ParkingActivity getInstance() {
        return sActivity;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parking_activity);
        sActivity = this;
        extras = getIntent().getExtras();
        if (extras != null) {
            // Only the first extra found applies: the enum object, then its name as a string, then
            // the openExtend flag.
            if (extras.getSerializable("parkingIntent") != null) {
                ParkingUtils.setSelectedParkingAction((ParkingNotificationActionEnum) extras.getSerializable("parkingIntent"));
            } else if (extras.getSerializable("parkingIntentString") != null) {
                // A String extra is also Serializable, so the check above finds it; fromName maps
                // the name to the enum.
                String action = extras.getString("parkingIntentString");
                ParkingUtils.setSelectedParkingAction(ParkingNotificationActionEnum.fromName(action));
            } else if (extras.getBoolean("openExtend", false)) {
                // The ending-soon alarm and its dialog ask for the extend dialog by this flag only.
                ParkingUtils.setSelectedParkingAction(ParkingNotificationActionEnum.EXTEND);
            }
        }
        currentMerchantType = (MerchantType) getIntent().getSerializableExtra("merchantTypeObject");
        setTitle(R.string.parking);

        // set home as up navigator
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow is shown while the home icon itself is hidden.
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops getInstance from handing out a destroyed activity.
        sActivity = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // to notify ideal checkout
        if (intent.getDataString() != null
                && intent.getDataString().contains("ideal")) {
            // A data string containing "ideal" counts as a payment return and is rebroadcast with
            // the same extras for whoever listens for the callback.
            Intent newIntent = new Intent(
                    IntentEnum.ACTION_IDEAL_CALLBACK.getActionString());
            if(intent.getExtras() != null)
                newIntent.putExtras(intent.getExtras());
            sendBroadcast(newIntent);
        } else {
            if (intent.getExtras() != null) {
                // Stored so that a session fragment created by the next session check receives
                // these extras.
                extras = intent.getExtras();
                // Acts only while the session fragment is shown; if both flags are true,
                // openExtend wins and stop is not called.
                if (currentFragment instanceof ParkingSessionFragment) {
                    ParkingSessionFragment frag = (ParkingSessionFragment) currentFragment;
                    if (extras.getBoolean("openExtend", false)) {
                        frag.extendParkingSession();
                    } else if (extras.getBoolean("stopParking", false)) {
                        frag.stopParkingSession();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // on returning from MOLoginActivity, if not logged in, go to Home
        if (requestCode == LOGIN_REQUEST_CODE) {
            // The login screen came back without a valid login, so the activity closes; the
            // overridden finish then starts the home screen.
            if (!MyOrder.getInstance().isValidLogin()) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the screen is refreshed against the server each time the user
        // comes back to it.
        if (MyOrder.getInstance().isValidLogin()) {
            // check for current parking session
            checkCurrentParkingSession();
        } else {
            // if not logged in, open MOLoginActivity
            Intent loginIntent = new Intent(this, MOLoginActivity.class);
            startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
        }

    }

    @Override
    public void changeFragment(Intent intent) {
        // Actions are compared case-insensitively; home resets the content to a fresh new-parking
        // fragment.
        if (IntentEnum.ACTION_HOME.getActionString().equalsIgnoreCase(
                intent.getAction())) {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            currentFragment = new ParkingFragment();
            ft.replace(R.id.content_frame, currentFragment).commit();
        } else if (IntentEnum.ACTION_GARAGE_PRAKING.getActionString()
                .equalsIgnoreCase(intent.getAction())) {
            // Garage parking runs in its own activity, and the current fragment is left unchanged.
            startActivity(new Intent(this,GarageParkingActivity.class));
        }else {
            // Any other action is treated as a checkout and rebroadcast as a payable-amount intent
            // with the same extras.
            Intent checkoutIntent = new Intent(
                    IntentEnum.ACTION_PAYABLE_AMOUNT.getActionString());
            if(intent.getExtras() != null)
                checkoutIntent.putExtras(intent.getExtras());
            sendBroadcast(checkoutIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The city item shows the merchant's message, when it has one, and then still falls
        // through to the default branch below.
        if (item.getItemId() == R.id.action_city && currentMerchantType != null) {
            if (currentMerchantType.getMessageBody() != null) {
                MOCustomAlertDialog.show(this,
                        currentMerchantType.getMessageTitle(),
                        currentMerchantType.getMessageBody(),
                        getString(R.string.ok));
            }
        }
        boolean ret = true;
        // Both the icon and the home ids act like the back button.
        switch (item.getItemId()) {

            case android.R.id.icon:
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);

        }
        return ret;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.parkingactionitems, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, including after invalidateOptionsMenu in the
        // session callback.
        menu.findItem(R.id.action_city).setTitle(R.string.parkingoptioncity);
        menu.findItem(R.id.action_city).setTitleCondensed(getText(R.string.parkingoptioncity));
        return true;
    }


    /**
     * Shows a one-time parking info warning tracked by a per-user preference flag, then fetches
     * the current session and swaps or updates the fragment to match it.
     */
    private void checkCurrentParkingSession() {
        SharedPreferences sharedPref = MOSettingManager.getInstance(this).getUserSharedPreference();
        if (!sharedPref.getBoolean("parkingCheckFirstTime", false)) {
            MyOrderStateChangeManager
                    .getInstance()
                    .showCustomMessage(
                            getResources()
                                    .getString(
                                            R.string.parkingtimeinfo),
                            MONotification.NotificationType.WARNING);
            // commit writes the flag synchronously, so the warning is not shown again even if the
            // process ends right after.
            sharedPref.edit().putBoolean("parkingCheckFirstTime", true).commit();
        }

        // Show progress dialog
        showProgressDialog();

        // call api get current parking session
        ApiManager.getInstance().getParkingSessionDAO().getParkingCurrentSession(new Response.Listener<ParkingSession>() {
            @Override
            public void onResponse(ParkingSession response) {
                // A positive id means an active session. No session, zero or a negative id means
                // none, so the new-parking screen is shown.
                if (response != null && Integer.parseInt(response.getId()) > 0) { // switch to current parking session
                    // Creates the session fragment only when it is not already shown; otherwise
                    // the existing one is updated in place and keeps its state.
                    if (!(currentFragment instanceof ParkingSessionFragment)) {
                        currentFragment = new ParkingSessionFragment();
                        // Arguments must be set before the transaction attaches the fragment; they
                        // carry flags such as openExtend to it.
                        if (extras != null)
                            currentFragment.setArguments(extras);
                        ((ParkingSessionFragment) currentFragment)
                                .setParking(response);
                        FragmentTransaction ft = getSupportFragmentManager()
                                .beginTransaction();
                        // The response can arrive after the activity has saved its state, where a
                        // plain commit would throw, so state loss is allowed.
                        ft.replace(R.id.content_frame, currentFragment).commitAllowingStateLoss();
                        setTitle(R.string.parking);

                    } else {
                        ((ParkingSessionFragment) currentFragment).setParking(response);
                    }
                } else { // switch to new parking
                    if (!(currentFragment instanceof ParkingFragment)) {
                        currentFragment = new ParkingFragment();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.content_frame, currentFragment).commitAllowingStateLoss();
                        setTitle(R.string.parking);
                    }
                }
                // The menu is invalidated so onPrepareOptionsMenu runs again for the screen just
                // shown.
                dismissProgressDialog();
                invalidateOptionsMenu();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                // The request error goes through onError, which shows it as an ERROR notification.
                onError(error.getMessage());
            }
        }, ParkingActivity.this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // back to Home
        startActivity(new Intent(IntentEnum.ACTION_HOME.getActionString()));
        // Every finish, including the one after a failed login, first starts the home action.
        super.finish();
    }

    @Override
    protected void onStart() {
        // Location updates and the state listener are turned on here and undone in onStop, so they
        // are active only while the activity is visible.
        CoreUtils.getLocationService().turnOnLocationUpdate(this);
        MyOrderStateChangeManager.getInstance().registerListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        MyOrderStateChangeManager.getInstance().unRegisterListener(this);
        CoreUtils.getLocationService().turnOffLocationUpdate(this);
        // Removes all location listeners, not only this activity's, when it stops.
        CoreUtils.getLocationService().clearAllListener();
        super.onStop();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * nl.mividex.lib.interfaces.MONotificationHandler#onError(java.lang.String
     * )
     */
    @Override
    public void onError(String message) {
        // show error message
        MyOrderStateChangeManager
                .getInstance()
                .showCustomMessage(message,
                        MONotification.NotificationType.ERROR);
    }

    /*
         * (non-Javadoc)
         *
         * @see nl.mividex.lib.interfaces.MONotificationHandler#onNotification(java
         * .lang.String)
         */
    @Override
    public void onNotification(String message) {
        // show notification message
        MyOrderStateChangeManager
                .getInstance()
                .showCustomMessage(message,
                        MONotification.NotificationType.SUCCESS);
    }

    /*
     * (non-Javadoc)
     *
     * @see nl.mividex.lib.interfaces.MONotificationHandler#onSuccess(java.lang
     * .String)
     */
    @Override
    public void onSuccess(String message) {
        // show success message
        MyOrderStateChangeManager
                .getInstance()
                .showCustomMessage(message,
                        MONotification.NotificationType.SUCCESS);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * nl.mividex.lib.interfaces.MONotificationHandler#onError(java.lang.String,
     * android.content.Intent)
     */
    @Override
    public void onError(String message, Intent intent) {
        // show error message
        MyOrderStateChangeManager
                .getInstance()
                .showCustomMessage(
                        new MONotification(message,
                                MONotification.NotificationType.ERROR, intent));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * nl.mividex.lib.interfaces.MONotificationHandler#onSuccess(java.lang.String,
     * boolean)
     */
    @Override
    public void onSuccess(String message, boolean isFromPaytSrp) {
        // show success message
        MyOrderStateChangeManager
                .getInstance()
                .showCustomMessage(
                        new MONotification(message,
                                MONotification.NotificationType.SUCCESS, null));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * nl.mividex.lib.interfaces.MONotificationHandler#onWarning(java.lang.
     * String)
     */
    @Override
    public void onWarning(String message) {
        // show warning message
        MyOrderStateChangeManager
                .getInstance()
                .showCustomMessage(message,
                        MONotification.NotificationType.WARNING);
    }

    /**
     * Saves the coordinates of the current parking session, or removes them when none are given.
     *
     * @param context the context
     * @param latlng the parking coordinates.
     */
    @SuppressLint("ApplySharedPref")
    public static void saveCurrentParkingLocation(@NonNull final Context context, @Nullable final LatLng latlng) {
        // Both coordinates are written in one editor so they are saved or removed together.
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = myPrefs.edit();
        if (latlng != null) {
            // Stored as floats, so the double coordinates lose precision when saved.
            editor.putFloat("currentParkingSessionLat", (float) latlng.latitude);
            editor.putFloat("currentParkingSessionLon", (float) latlng.longitude);
        } else {
            editor.remove("currentParkingSessionLat");
            editor.remove("currentParkingSessionLon");
        }
        // commit writes synchronously, which is why the ApplySharedPref lint warning is
        // suppressed.
        editor.commit();
    }

    /**
     * Gets the saved coordinates of the current parking session.
     *
     * @param context the context
     *
     * @return the coordinates or null if none or zero.
     */
    public static LatLng getCurrentParkingLocation(final Context context) {
        final SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both keys must be present, or no location is returned.
        if (myPrefs.contains("currentParkingSessionLat") && myPrefs.contains("currentParkingSessionLon")) {
            double lat = myPrefs.getFloat("currentParkingSessionLat", 0);
            double lon = myPrefs.getFloat("currentParkingSessionLon", 0);
            // A zero in either coordinate counts as unset: lat 52.37 with lon 0 gives null.
            if (lat != 0 && lon != 0) {
                return new LatLng(lat, lon);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
