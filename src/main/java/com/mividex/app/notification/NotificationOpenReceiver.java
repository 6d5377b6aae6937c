/*
 * Handles broadcasts from the com.plotprojects library about its notifications. An open event is
 * logged to analytics and then routed. No data opens the home screen, data with a recognised type
 * opens the screen chosen by NotificationHelper.parsenotificationData, and data that is not JSON
 * falls back to MyOrderActivity. Any other action is treated as a sent notification and is only
 * logged.
 */
package com.mividex.app.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mividex.core.IntentEnum;
import com.mividex.core.ga.GAHelper;
import com.mividex.ui.MyOrderActivity;
import com.plotprojects.retail.android.FilterableNotification;
import com.plotprojects.retail.android.SentNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOpenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action is matched by suffix, so the check works whatever prefix it carries.
        if (intent.getAction().endsWith(".plot.OpenNotification")) {
            FilterableNotification filterable = intent.getParcelableExtra("notification");

            GAHelper.logEvent("PLOT", "Notification Opened", filterable.getMessage(), context);

            if (TextUtils.isEmpty(filterable.getData())) {
                Intent i = new Intent(IntentEnum.ACTION_HOME.getActionString());
                // NEW_TASK is needed because the activity is started from a receiver context
                // rather than from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            } else {
                String notificationData = filterable.getData();
                try {
                    JSONObject dataObject = new JSONObject(notificationData);
                    String type = dataObject.optString("Type");
                    if (TextUtils.isEmpty(type)) {
                        type = dataObject.optString("type");
                    }
                    // An empty type or an unhandled one (null intent) opens nothing at all, unlike
                    // the empty-data and bad-JSON cases.
                    if (!TextUtils.isEmpty(type)) {
                        Intent finalIntent = NotificationHelper.parsenotificationData(type, dataObject, "plot");
                        if (finalIntent != null) {
                            finalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(finalIntent);
                        }
                    }
                } catch (JSONException ex) {
                    Log.e(NotificationOpenReceiver.class.getName(), ex.getMessage());
                    Intent i = new Intent(context, MyOrderActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                }
            }
        } else {
            // In this branch the extra is read as a SentNotification, not a
            // FilterableNotification, and only its message is logged.
            SentNotification filterable = intent.getParcelableExtra("notification");

            GAHelper.logEvent("PLOT", "Notification Received", filterable.getMessage(), context);
        }
    }
}
