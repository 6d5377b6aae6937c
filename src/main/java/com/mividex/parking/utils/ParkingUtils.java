/*
 * Keeps parking state in static fields and preferences, and drives the parking notification and
 * ending alarm. storeLicensePlate loads the plates and selected time into static fields; the
 * setters commit to preferences and then update those fields, and the plain getters read only the
 * fields. checkParkingSession is the entry point for a session. For a valid session it replaces
 * the ending alarm, which is tracked by session id in a separate preferences file, starts the
 * countdown service and informs the widget. For an invalid or null session it dismisses the
 * notification.
 */
package com.mividex.parking.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mividex.constansts.models.LocationModel;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.parking.ParkingAlarmReceiver;
import com.mividex.parking.enums.ParkingNotificationActionEnum;
import com.mividex.parking.service.ParkingNotificationService;
import com.mividex.parking.wearable.SenderWearService;
import com.mividex.widget.MyOrderWidgets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ParkingUtils {

    /**
     * Created lazily by getParkingEndingSharedPreference; it maps each session id to the time its
     * ending alarm fires.
     */
    private static SharedPreferences parkingEndingPreference;
    /**
     * Cached values stay null or 0 until storeLicensePlate or the matching setter runs, and
     * clearing the preferences does not reset them.
     */
    private static String licencePlate;
    private static String carWashLicencePlate;
    private static ParkingNotificationActionEnum selectedParkingAction;
    private static long parkingSelectedTime;
    private static Set<String> licensePlateSet;

    private ParkingUtils() {
    }

    /**
     * Load the stored licence plates and parking selected time from the app data preferences
     *
     * @param mContext
     */
    public static void storeLicensePlate(final Context mContext) {
        final SharedPreferences app_licence_pref = MOSettingManager.getInstance(mContext).getAppDataPreference();
        licencePlate = app_licence_pref.getString(ParkingConstant.PREF_PARKING_LICENCE_PLATE, "");
        licensePlateSet = app_licence_pref.getStringSet(ParkingConstant.PREF_PARKING_LICENCE_PLATE_LIST, new HashSet<String>());
        carWashLicencePlate = app_licence_pref.getString(ParkingConstant.PREF_CARWASH_LICENCE_PLATE, "");
        // When nothing is stored, the defaults are empty strings for both plates and 0 for the
        // selected time.
        parkingSelectedTime = app_licence_pref.getLong(ParkingConstant.PREF_PARKING_SELECT_TIME, 0);
    }

    /**
     * This method store the currently used licence plate
     *
     * @param licence
     * @param mContext
     */
    public static synchronized void setCurrentlyUsedLicensePlate(final String licence, final Context mContext) {
        // commit writes synchronously, so the preference is saved before the cached field changes.
        MOSettingManager.getInstance(mContext).getAppDataPreference().edit().putString(ParkingConstant.PREF_PARKING_LICENCE_PLATE, licence).commit();
        licencePlate = licence;
    }

    /**
     * This method get the latest location used by user for parking
     *
     * @param mContext
     * @return
     */
    public static LocationModel getLatestParkingPoint(final Context mContext) {
        final LocationModel locationModel = new LocationModel();
        // A stored address decides the result: with one, the address and coordinates come from
        // preferences, with coordinates defaulting to 0; without one, the address is empty and no
        // coordinates are set. GPS location is marked false either way.
        if (!TextUtils.isEmpty(MOSettingManager.getInstance(mContext).getAppDataPreference().getString(ParkingConstant.PREF_PARKING_LATEST_ADDRESS, ""))) {
            locationModel.setGpsLocation(false);
            locationModel.setAddress(MOSettingManager.getInstance(mContext).getAppDataPreference().getString(ParkingConstant.PREF_PARKING_LATEST_ADDRESS, ""));
            locationModel.setLatitude(MOSettingManager.getInstance(mContext).getAppDataPreference().getFloat(ParkingConstant.PREF_PARKING_LATEST_LATITUDE, 0));
            locationModel.setLongitude(MOSettingManager.getInstance(mContext).getAppDataPreference().getFloat(ParkingConstant.PREF_PARKING_LATEST_LONGITUDE, 0));
        } else {
            locationModel.setAddress("");
            locationModel.setGpsLocation(false);
        }
        return locationModel;
    }

    /**
     * This method store the currently used licence plate for the car wash
     *
     * @param carWashPlate
     * @param mContext
     */
    public static synchronized void setCarWashLicencePlate(final String carWashPlate, final Context mContext) {
        MOSettingManager.getInstance(mContext).getAppDataPreference().edit().putString(ParkingConstant.PREF_CARWASH_LICENCE_PLATE, carWashPlate).commit();
        carWashLicencePlate = carWashPlate;
    }

    /**
     * This method store the parking selected time
     *
     * @param parkingSelectedTime
     * @param mContext
     */
    public static synchronized void setParkingSelectedTime(final long parkingSelectedTime, final Context mContext) {
        MOSettingManager.getInstance(mContext).getAppDataPreference().edit().putLong(ParkingConstant.PREF_PARKING_SELECT_TIME, parkingSelectedTime).commit();
        ParkingUtils.parkingSelectedTime = parkingSelectedTime;
    }

    public static long getParkingSelectedTime() {
        return parkingSelectedTime;
    }

    /**
     * @return licence plate for the current transaction
     */
    public static String getLicencePlate() {
        return licencePlate;
    }

    /**
     * Remove the licence plate list and clear the app data preferences
     *
     * @param mContext
     */
    public static synchronized void clearLicensePlate(final Context mContext) {
        // SharedPreferences.Editor applies clear() before the other edits on commit, whatever the
        // call order, so this empties the whole app data preference file, not only the plate list.
        MOSettingManager.getInstance(mContext).getAppDataPreference().edit().putStringSet(ParkingConstant.PREF_PARKING_LICENCE_PLATE_LIST, null).clear().commit();
    }

    /**
     * @return set of all the stored licence plates
     */
    public static Set<String> getLicensePlates(final Context mContext) {
        // By the SharedPreferences contract, callers must not modify the set returned for a stored
        // key.
        return MOSettingManager.getInstance(mContext).getAppDataPreference().getStringSet(ParkingConstant.PREF_PARKING_LICENCE_PLATE_LIST, new HashSet<String>());
    }

    /**
     * @return car wash licence plate for the current transaction
     */
    public static String getCarWashLicencePlate() {
        return carWashLicencePlate;
    }


    /**
     * Convert a set<String> to list<String>
     *
     * @param value - set of string
     * @return
     */
    public static List<String> convertSetToListString(final Set<String> value) {
        // Null input gives null; otherwise the set is copied and null or empty strings are dropped
        // in iteration order, so {"AB12", ""} becomes ["AB12"].
        List<String> list = null;
        if (value != null) {
            final List<String> tempList = new ArrayList<>(value);
            list = removeEmptyItem(tempList);
        }
        return list;
    }

    /**
     * @param tempList
     * @return a new list without the empty items
     */
    public static List<String> removeEmptyItem(final List<String> tempList) {
        // Always returns a new list and leaves the input unchanged.
        final List<String> newList = new ArrayList<>();
        for (final String tempString : tempList) {
            if (!TextUtils.isEmpty(tempString)) {
                newList.add(tempString);
            }
        }
        return newList;
    }

    /**
     * Set the alarm for parking ending
     * @param parkingSessionId
     * @param endTime
     * @param duration - in minutes
     * @param parkingSession
     * @param mContext
     */
    @SuppressLint("ApplySharedPref")
    private static void showParkingEndingSoonNotification(final String parkingSessionId, final long endTime, final int duration, final ParkingSession parkingSession, final Context mContext) {
        // Cancels any earlier alarm for this session id and stops the notification service before
        // scheduling, so a repeated call replaces the alarm instead of adding one.
        deleteParkingAlarmNotification(parkingSessionId, mContext);
        final SharedPreferences parkingSharedPref = getParkingEndingSharedPreference(mContext);
        final AlarmManager alarmManager = (AlarmManager) mContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endTime);
        // The fire time is the end time minus duration minutes; with an end of 18:00 and the 5
        // passed by checkParkingSession, the alarm goes off at 17:55.
        cal.add(Calendar.MINUTE, -duration);
        final SharedPreferences.Editor keyValuesEditor = parkingSharedPref.edit();
        // The fixed request code and the receiver intent's component and action must match those
        // built in deleteParkingAlarmNotification, because extras don't count when matching; that
        // match is how the later cancel finds this PendingIntent.
        final PendingIntent sender = PendingIntent.getBroadcast(mContext.getApplicationContext(), 95786, ParkingUtils.newParkingNotificationIntent(parkingSessionId, parkingSession, mContext), PendingIntent.FLAG_UPDATE_CURRENT);
        //setAlarm
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
        // The stored fire time records that an alarm exists for this session id;
        // deleteParkingAlarmNotification cancels only when the key is present.
        keyValuesEditor.putLong(parkingSessionId, cal.getTimeInMillis());
        keyValuesEditor.commit();

        // Restarts the countdown, since the delete step above stopped the service.
        showParkingNotification(parkingSession, mContext);
    }

    /**
     * Start service for parking notification
     *
     * @param parkingSession session
     */
    public static void showParkingNotification(final ParkingSession parkingSession, final Context mContext) {
        // A null session is ignored; a repeat start reaches the running service, which updates its
        // session fields without starting a second countdown thread.
        if (parkingSession != null) {
            final Intent intent = new Intent(mContext, ParkingNotificationService.class);
            intent.putExtra(ParkingConstant.PARKING_SESSION_OBJ, parkingSession);
            intent.putExtra(ParkingConstant.NOTIFICATION_KEY, ParkingConstant.NOTIFICATION_ID);
            mContext.getApplicationContext().startService(intent);
        }
    }

    /**
     * Dismiss the notification
     *
     * @param mContext
     */
    public static void dismissNotification(final Context mContext) {
        final NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification and stops the service; the service's thread sees shouldContinue
        // cleared after its current sleep and exits.
        mNotificationManager.cancel(ParkingConstant.NOTIFICATION_ID);
        final Intent intent = new Intent(mContext.getApplicationContext(), ParkingNotificationService.class);
        mContext.getApplicationContext().stopService(intent);
    }

    /**
     * Delete parking ending timer
     * 
     * @param parkingSessionId - parking session id
     * @param mContext
     *            - context of application
     */
    @SuppressLint("ApplySharedPref")
	public static void deleteParkingAlarmNotification(final String parkingSessionId, final Context mContext) {
        // The notification is dismissed on every call, even when no alarm is tracked for the
        // session id.
        dismissNotification(mContext);
        final SharedPreferences parkingSharedPref = getParkingEndingSharedPreference(mContext);
        if (parkingSharedPref.contains(parkingSessionId)) {
            final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            final SharedPreferences.Editor keyValuesEditor = parkingSharedPref.edit();
            // The session is passed as null because only the component, action and request code
            // matter for the match, and that match is what the alarm cancel needs.
            final PendingIntent sender = PendingIntent.getBroadcast(mContext.getApplicationContext(), 95786, ParkingUtils.newParkingNotificationIntent(parkingSessionId, null, mContext), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(sender);
            keyValuesEditor.remove(parkingSessionId);
            keyValuesEditor.commit();
        }
    }

    /**
     * Get the notification intent.
     * 
     * @param parkingSessionID session id
     * @param parkingSession session object
     * @param mContext  - context of application
     * @return a new intent
     */
    public static Intent newParkingNotificationIntent(final String parkingSessionID, final ParkingSession parkingSession, final Context mContext) {
        // Targets ParkingAlarmReceiver explicitly and sets the action used in PendingIntent
        // matching; OPEN_EXTEND is always true and the notification id is always NOTIFICATION_ID.
        final Intent intent = new Intent(mContext, ParkingAlarmReceiver.class);
        intent.putExtra(ParkingConstant.PARKING_SESSIONID, parkingSessionID);
        if (parkingSession != null) {
            intent.putExtra(ParkingConstant.PARKING_SESSION_OBJ, parkingSession);
        }
        intent.putExtra(ParkingConstant.NOTIFICATION_KEY, ParkingConstant.NOTIFICATION_ID);
        intent.setAction(ParkingConstant.ALARMRECEIVER_INTENT_ACTION);
        intent.putExtra(ParkingConstant.OPEN_EXTEND, true);
        return intent;
    }

    /**
     * Get shared preference for parking session
     *
     * @param mContext
     * @return
     */
    public static synchronized SharedPreferences getParkingEndingSharedPreference(final Context mContext) {
        // Created once from the application context and reused, so the static reference does not
        // hold the caller's context; synchronized stops two first calls from racing.
        if (null == ParkingUtils.parkingEndingPreference) {
            ParkingUtils.parkingEndingPreference = mContext.getApplicationContext().getSharedPreferences(ParkingConstant.PARKING_ENDING_NOTIFICATION, Context.MODE_PRIVATE);
        }
        return ParkingUtils.parkingEndingPreference;
    }

    /**
     * Check the parking session and update the ending alarm, the notification and the widget. A
     * session that gets its alarm is also sent to the watch as started.
     *
     * @param parkingSession
     * @param checkForAlarm
     */
    public static void checkParkingSession(final ParkingSession parkingSession, boolean checkForAlarm, final Context mContext) {
        if (parkingSession != null) {
            // A session counts as active only with an id above 0 and an end time; otherwise the
            // notification is dismissed, though the widget still receives the session.
            if (Integer.parseInt(parkingSession.getId()) > 0 && parkingSession.getEndTime() != null) {
                if (checkForAlarm) {
                    // The alarm fires PARKING_SESSION_EXPIRATION_DURATION, that is 5, minutes
                    // before the end; this call also stops and restarts the notification service.
                    showParkingEndingSoonNotification(parkingSession.getId(), parkingSession.getEndTime().getTime(), ParkingConstant.PARKING_SESSION_EXPIRATION_DURATION, parkingSession, mContext);
                    setParkingSelectedTime(CoreDateUtils.getTimeInterval(parkingSession.getStartTime().getTime(), parkingSession.getEndTime().getTime()), mContext);
                    // The watch is informed only on this alarm path, not on plain refreshes.
                    SenderWearService.startActionsParkingStarted(mContext);
                }
                // Runs on both paths; after the alarm path has already started the service, this
                // second start only refreshes the running service's session fields.
                showParkingNotification(parkingSession, mContext);
            } else {
                dismissNotification(mContext);
            }
            // An explicit broadcast to MyOrderWidgets carries the session; it is sent for every
            // non-null session, active or not.
            final Intent intent = new Intent(IntentEnum.ACTION_WIDGET_PARKING_SESSION_UPDATE.getActionString(), null, mContext, MyOrderWidgets.class);
            intent.putExtra(ParkingConstant.PARKING_SESSION_OBJ, parkingSession);
            mContext.getApplicationContext().sendBroadcast(intent);
        } else {
            dismissNotification(mContext);
        }
    }

    /**
     * Kept only in memory, so a process restart loses it.
     */
    public static ParkingNotificationActionEnum getSelectedParkingAction() {
        return selectedParkingAction;
    }

    public static void setSelectedParkingAction(final ParkingNotificationActionEnum selectedParkingAction) {
        ParkingUtils.selectedParkingAction = selectedParkingAction;
    }

    /**
     * Log a parking analytics event
     *
     * @param action
     * @param ctx
     */
    public static void setGAParking(final String action, final Context ctx) {
        // The action string serves as both the event action and its label.
        GAHelper.logEvent(AnalyticsEventCategory.PARKING.getName(), action, action, ctx);
    }

}
