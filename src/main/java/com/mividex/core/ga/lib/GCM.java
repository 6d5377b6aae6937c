package com.mividex.core.ga.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Push registration for the app. The registration id is made once per installation and app
 * version, kept in this class's preferences, and handed to the registration listener. Messages the
 * push service delivers reach {@link Receiver}, which hands them to the notification listener of
 * the last GCM made.
 */
public class GCM {

	private static GCMNotificationListener notificationListener;

	private final Context context;
	private final String projectId;
	private final GCMRegistrationListener registrationListener;

	public GCM(Context context, String projectId, GCMRegistrationListener registrationListener,
			GCMNotificationListener notificationListener) {
		this.context = context.getApplicationContext();
		this.projectId = projectId;
		this.registrationListener = registrationListener;
		GCM.notificationListener = notificationListener;
	}

	/**
	 * Reports the stored id, or a new one when none is stored for the current app version.
	 */
	public void register() {
		SharedPreferences prefs = context.getSharedPreferences(GCM.class.getSimpleName(), Context.MODE_PRIVATE);
		String regId = prefs.getString(AppConstant.PROPERTY_REG_ID, "");
		int appVersion = getAppVersion();
		if (TextUtils.isEmpty(regId) || prefs.getInt(AppConstant.PROPERTY_APP_VERSION, Integer.MIN_VALUE) != appVersion) {
			regId = projectId + ":" + UUID.randomUUID().toString();
			prefs.edit().putString(AppConstant.PROPERTY_REG_ID, regId)
					.putInt(AppConstant.PROPERTY_APP_VERSION, appVersion).commit();
		}
		if (registrationListener != null) {
			registrationListener.onRegister(RegisterEnum.SUCCESS, regId);
		}
	}

	private int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Registered in the manifest for the push service's RECEIVE broadcast; the message's data are
	 * the intent's extras, its type "gcm" unless the service names another ("deleted_messages",
	 * "send_error").
	 */
	public static class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String messageType = intent.getStringExtra("message_type");
			if (notificationListener != null) {
				notificationListener.OnNotificationReceived(intent.getExtras(), messageType == null ? "gcm" : messageType, context);
			}
		}
	}
}
