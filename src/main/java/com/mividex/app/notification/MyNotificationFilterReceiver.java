/*
 * Rewrites notifications from the com.plotprojects library before they are displayed, giving each
 * typed notification the app's own look and a tap target. For each notification it parses the JSON
 * data and copies the message text into it under "Message". When a type is present, it asks
 * NotificationHelper.parsenotificationData for the intent to open. The same list is returned with
 * every entry, changed or not, so this filter never removes a notification.
 */
package com.mividex.app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mividex.R;
import com.plotprojects.retail.android.FilterableNotification;
import com.plotprojects.retail.android.NotificationFilterReceiver;

import java.util.List;

import org.json.JSONObject;

/**
 * This is to show the notification withing the app once it recieved from the plot server.
 */
public class MyNotificationFilterReceiver extends NotificationFilterReceiver {

    @Override
    public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
        String notificationData;
        if (notifications.size() > 0) {
            for (FilterableNotification notification : notifications) {
                try {
                    notificationData = notification.getData();
                    JSONObject dataObject = new JSONObject(notificationData);
                    // Either capitalisation of the type key is accepted, with "Type" checked
                    // first; optString yields an empty string when the key is absent.
                    String type = dataObject.optString("Type");
                    if (TextUtils.isEmpty(type)) {
                        type = dataObject.optString("type");
                    }
                    // The message is written back into the data before the type check. The parser
                    // below and anything that reads this notification's data afterwards then see
                    // the text under "Message", and untyped notifications get it too.
                    dataObject.put("Message", notification.getMessage());
                    notification.setData(dataObject.toString());
                    if (!TextUtils.isEmpty(type)) {
                        Intent intent = NotificationHelper.parsenotificationData(type, dataObject, "plot");
                        // A null intent means the type is not handled, and the notification keeps
                        // whatever display the library gave it.
                        if (intent != null) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // The request code comes from the data, so each notification keeps its
                            // own pending intent; FLAG_CANCEL_CURRENT replaces one matching this one
                            // apart from extras, so the newest extras are delivered.
                            PendingIntent pi = PendingIntent.getActivity(this, dataObject.toString().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(this)
                                            .setSmallIcon(R.drawable.app_notification)
                                            .setContentTitle(getString(R.string.my_order_app_name))
                                            .setStyle(new NotificationCompat.BigTextStyle()
                                                    .bigText(notification.getMessage()))
                                            .setContentText(notification.getMessage())
                                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
                            mBuilder.setContentIntent(pi);
                            mBuilder.setAutoCancel(true);

                            notification.setNotification(mBuilder.build());
                        }
                    }
                } catch (Exception ex) {
                    // A failure on one entry, such as data that is not JSON, is logged and affects
                    // only that entry. That entry stays in the list without a custom notification.
                    Log.e(MyNotificationFilterReceiver.class.getName(), ex.getMessage());
                }

            }
        }

        return notifications;
    }
}
