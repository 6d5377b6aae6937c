/*
 * Stand-in for Plot (geofence notifications): not served. The app's filter for notifications
 * Plot's geofence service would hand over; that service is not here, so it takes no binding.
 */
package com.plotprojects.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public abstract class NotificationFilterReceiver extends Service {

    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
