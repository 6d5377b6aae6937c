/*
 * Handles notification action broadcasts. Any non-null intent dismisses all of the app's
 * notifications. For the extend-parking action it then starts an ACTION_PARKING_EXTERNAL activity,
 * forwarding any typed reply text.
 */
package com.mividex.parking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;

import com.mividex.core.IntentEnum;

public class ParkingActionsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
            mNotificationManager.cancelAll();

            if (IntentEnum.ACTION_EXTEND_PARKING.getActionString().equals(action)) {
                Intent notificationIntent = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
                // A receiver's context is not an activity, so starting one from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                // Null when the intent carries no remote input; the activity then starts without
                // the stringText extra.
                if (results != null) {
                    String message = results.getString("EXTEND");
                    notificationIntent.putExtra("stringText", message);
                }
                context.startActivity(notificationIntent);
            }
        }
    }
}
