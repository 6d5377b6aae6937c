/*
 * Callback for a received notification, given its data bundle, message text and an Android
 * context.
 */
package com.mividex.core.ga.lib;

import android.content.Context;
import android.os.Bundle;

public interface GCMNotificationListener {
	public void OnNotificationReceived(Bundle data, String notificationMessage, Context context);
}
