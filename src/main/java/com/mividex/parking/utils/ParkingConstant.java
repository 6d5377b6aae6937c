/*
 * Holds the keys and fixed values the parking code shares: preference file and key names, intent
 * extra keys and actions, the notification id and timing values. Interface fields are implicitly
 * public static final, so no instance is needed.
 */
package com.mividex.parking.utils;

import java.util.concurrent.TimeUnit;

public interface ParkingConstant {

	/**
	 * Lead time in minutes; checkParkingSession schedules the ending alarm this long before the
	 * session ends.
	 */
	int PARKING_SESSION_EXPIRATION_DURATION = 5;
	long PARKING_TIME_INTERVAL = TimeUnit.MINUTES.toMillis(5);

	/** Parking Shared Preferences Constant **/
	String PARKINGOBJ = "PARKING_OBJECT";
	/**
	 * Extra key under which the serializable ParkingSession is sent to the service, the alarm
	 * receiver and the widget.
	 */
	String PARKING_SESSION_OBJ = "parkingSerializeObj";
	String PREF_PARKING_LICENCE_PLATE = "parkingLicencePlate";
	String PREF_PARKING_LICENCE_PLATE_LIST = "parkingLicencePlateList";
	String PREF_CARWASH_LICENCE_PLATE = "carWashLicencePlate";
	String PREF_PARKING_SELECT_TIME = "ParkingSelectedTime";
	String PREF_PARKING_NOTIFICATION_SHOWN = "parkingNotificationShown";
	String PREF_PARKING_LATEST_ADDRESS = "ParkingLatestAddress";
	String PREF_PARKING_LATEST_LATITUDE = "ParkingLatestLatitude";
	String PREF_PARKING_LATEST_LONGITUDE = "ParkingLatestLongitude";

    /**
     * Preference constant use for marking first time parking check is done.
     */
    String IS_PARKING_CHECK_FIRSTTIME_DONE = "parkingCheckFirstTime";

	/** Parking Ending Notification **/
	String PARKING_ENDING_NOTIFICATION = "myorder_parkingending_pref";
	String PARKING_SESSIONID = "ParkingSessionId";
	String ALARMRECEIVER_INTENT_ACTION = "com.mividex.app.intent.action.alarmreceiver";

	/**
	 * Used both to post and to cancel the countdown notification, so both sides must use this same
	 * id.
	 */
	int NOTIFICATION_ID = 7854;
	String OPEN_EXTEND = "openExtend";
	String STOP_PARKING = "stopParking";
	String NOTIFICATION_KEY = "notificationKey";

	/** Time Count Down Timer **/
	String PARKING_COUNTDOWN_TIMER = "parkingCountDownTimer";
	String PARKING_TIME_UPDATE = "parkingTimeUpdate";

}
