/*
 * Handles the alarm fired near the end of a parking session. It removes that session's entry from
 * the parking-ending preferences, records that the notification was shown, and notifies the
 * wearable service. If the app is running and the screen is on, it opens the notification
 * activity. Otherwise it posts a notification that opens the parking screen with openExtend and
 * gives wearables an extend action sent to ParkingActionsReceiver. Any exception is logged and not
 * rethrown.
 */
package com.mividex.parking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mividex.core.IntentEnum;
import com.mividex.core.app.CoreApplication;
import com.mividex.core.utils.CoreUtils;
import com.mividex.parking.notification.ParkingNotificationActivity;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.parking.wearable.SenderWearService;

import nl.mividex.lib.ui.MyOrderStorage;

/**
 * A broadcast receiver to receive the parking alarm which is set when a
 * parking session starts.
 */
public class ParkingAlarmReceiver extends BroadcastReceiver {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// broadcast alarm receiver action
		if (intent.getAction().equals(
				"com.mividex.app.intent.action.alarmreceiver")) {
			// Errors are caught here, so a failed alarm is only logged and nothing is shown.
			try {
				
				
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				boolean isScreenOn = powerManager.isScreenOn();

				CoreApplication appContext = (CoreApplication) context.getApplicationContext();

                boolean isApplicationRunning = CoreApplication.isApplicationRunning();

				if (intent.getExtras() != null) {
					String parkingSessionId = intent.getExtras().getString("ParkingSessionId");
					SharedPreferences parkingSharedPref = ParkingUtils.getParkingEndingSharedPreference(context);
					// The entry is keyed by session id and removed only when the id is non-empty
					// and the key exists.
					if(!TextUtils.isEmpty(parkingSessionId) && parkingSharedPref.contains(parkingSessionId)) {
						parkingSharedPref.edit().remove(parkingSessionId).commit();
					}
				}

				MyOrderStorage storage = new MyOrderStorage(context.getApplicationContext());
				// The flag is stored as the string "true", not as a boolean.
				storage.put("parkingNotificationShown","true");
				SenderWearService.startActionsNotify(context);
				// app running in foreground and screen on,
				// show popup
				if(isApplicationRunning && isScreenOn){

					Intent notificationIntent = new Intent(context,
							ParkingNotificationActivity.class);

					// A receiver context is not an activity, so starting an activity from it needs
					// NEW_TASK.
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(notificationIntent);
				} else {
					// app not running in foreground

					// Create the wearable action from a broadcast intent
					Intent playIntent = new Intent(
							IntentEnum.ACTION_EXTEND_PARKING
									.getActionString(), null,
							context, ParkingActionsReceiver.class);


					// With a fixed request code and FLAG_CANCEL_CURRENT, each alarm cancels the
					// previous extend PendingIntent and creates a new one.
					PendingIntent pIntentPlay = PendingIntent.getBroadcast(
							context, 11111, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
					NotificationCompat.Action extendParking = new NotificationCompat.Action.Builder(
							R.drawable.ic_checkmark, context.getResources()
									.getString(R.string.extendparking),
									pIntentPlay).build();

					Intent notifyIntent = new Intent(
							IntentEnum.ACTION_PARKING_EXTERNAL
									.getActionString());

					notifyIntent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					// ParkingActivity reads openExtend to select the extend action when it is
					// opened from this notification.
					notifyIntent.putExtra("openExtend", true);
					// A random request code keeps this PendingIntent separate from those of
					// earlier notifications.
					PendingIntent contentIntent = PendingIntent.getActivity(
							context.getApplicationContext(),
							CoreUtils.generateRandomNumber(), notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						
						NotificationManager mNotificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);

						Notification notification = new NotificationCompat.Builder(
								context)
								.setContentTitle(
										context.getString(context
												.getApplicationInfo().labelRes))
								.setSmallIcon(R.drawable.app_notification)
								.setAutoCancel(true)
								.setDefaults(NotificationCompat.DEFAULT_ALL)
								.setContentText(
										context.getResources().getString(
												R.string.parkingnotificationfinishing))
								.setContentIntent(contentIntent)
								.extend(new NotificationCompat.WearableExtender()
										.addAction(extendParking)
										.setBackground(
												BitmapFactory
														.decodeResource(
																context.getResources(),
																R.drawable.watch_bg))
										.setHintHideIcon(true))
								.setContentIntent(contentIntent).build();

						// A random id means each alarm posts a new notification instead of
						// replacing the previous one.
						mNotificationManager.notify(
								CoreUtils.generateRandomNumber(), notification);
					
				}
			} catch (Exception e) {
				// String.valueOf turns a null message into "null" so logging does not fail.
				Log.e("ParkingAlarmReceiver", String.valueOf(e.getMessage()), e);
			}
		}
	}
}
