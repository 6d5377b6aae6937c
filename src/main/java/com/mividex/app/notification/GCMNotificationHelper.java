/*
 * Turns an incoming push message bundle into a system notification whose tap opens a screen chosen
 * from the message contents. A message carrying fuel data becomes an order-details notification,
 * shown only while the app is in the background. Any other message is routed by its url to a
 * merchant-type list, merchant detail, parking or generic alert screen. Both paths post under the
 * same fixed id, so a new notification replaces the one still showing. showReceipt opens the same
 * order-details screen directly instead of through a notification.
 */
package com.mividex.app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mividex.R;
import com.mividex.core.Foreground;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.FuelData;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.utils.Log;
import com.mividex.core.ga.lib.GCMNotificationListener;
import com.mividex.mofuel.FuelCheckoutManager;

import norvidex.JsonUtils;

public class GCMNotificationHelper implements GCMNotificationListener {

    /**
     * Shared by both notification paths, so the manager replaces any notification still showing
     * rather than stacking them.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void OnNotificationReceived(Bundle message, String gcmType, Context mContext) {
        // A null bundle is ignored. Other failures, such as fuel data that cannot be parsed, are
        // caught below and logged, and no notification is posted for that message.
        if (message != null) {
            try {
                // This is the default target when the url is missing or matches none of the
                // keywords below.
                String action = IntentEnum.ACTION_ALERT.getActionString();
                String id = null;
                String url = message.getString("url");
                String msg = message.getString("message");
                String fuelData = message.getString("fuel-data");
                if (!TextUtils.isEmpty(fuelData)) {
                    // When fuel data is present, nothing is shown unless there is message text and
                    // the app is in the background, so a foreground app gets no notification from
                    // this path.
                    if (!TextUtils.isEmpty(msg) && Foreground.get(mContext).isBackground()) {
                        FuelData data = JsonUtils.parseJson(fuelData, FuelData.class);
                        Intent intent = new Intent(IntentEnum.ACTION_TRANSACTION.getActionString());
                        intent.putExtra("showDetailsScreen", true);
                        intent.putExtra("id", data.getOrderId());
                        // The order attached is whatever the checkout singleton currently holds,
                        // not one built from the pushed data; only the order id comes from the
                        // message.
                        intent.putExtra("fuel_order", FuelCheckoutManager.getInstance().getFuelOrder());
                        NotificationManager mNotificationManager = (NotificationManager) mContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        // Request code 0 with FLAG_UPDATE_CURRENT means a pending intent that
                        // matches this one apart from its extras is reused and its extras are
                        // overwritten, so the latest order id wins.
                        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(mContext)
                                        .setSmallIcon(R.drawable.app_notification)
                                        .setContentTitle(mContext.getString(R.string.my_order_app_name))
                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                .bigText(msg))
                                        .setContentText(msg)
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
                        mBuilder.setContentIntent(contentIntent);
                        mBuilder.setAutoCancel(true);
                        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                } else {

                    // Worked example: url "/merchant/42" becomes "merchant/42" and splits into
                    // ["merchant", "42"]. That selects the merchant detail action and sets id to
                    // "42". A bare "/" is not stripped and splits into no segments, so it gives no
                    // id.
                    if (!TextUtils.isEmpty(url)) {
                        // Remove leading '/' if it has one
                        if (url.startsWith("/") && url.length() > 1) {
                            url = url.substring(1);
                        }
                        String[] segments = url.split("\\/");
                        // "merchantType" also contains "merchant", so it is checked first
                        if (url.contains("merchantType")) {
                            action = IntentEnum.ACTION_MERCHANT_TYPE_LIST_EXTERNAL.getActionString();
                        } else if (url.contains("merchant")) {
                            action = IntentEnum.ACTION_MERCHANT_DETAIL_EXTERNAL.getActionString();
                        } else if (url.contains("parking")) {
                            action = IntentEnum.ACTION_PARKING_EXTERNAL.getActionString();
                        }
                        // Only the second path segment is taken as the id. Deeper segments are
                        // ignored, and a one-segment url leaves id null.
                        if (segments.length > 1) {
                            id = segments[1];
                        }
                    }
                    // Without message text nothing is posted, even when the url selected a screen.
                    if (!TextUtils.isEmpty(msg)) {
                        NotificationManager mNotificationManager = (NotificationManager) mContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(action);
                        try {
                            intent.putExtra("id", id);
                            intent.putExtra("isExternalId", true);
                            intent.putExtra("notificationIntentMessage", msg);
                        } catch (NumberFormatException ex) {
                            Log.e("GCMNotificationHelper", ex.getLocalizedMessage());
                        }
                        intent.putExtras(bundle);
                        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(mContext)
                                        .setSmallIcon(R.drawable.app_notification)
                                        .setContentTitle(mContext.getString(R.string.my_order_app_name))
                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                .bigText(msg))
                                        .setContentText(msg)
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
                        mBuilder.setContentIntent(contentIntent);
                        // Auto-cancel removes the notification once the user taps it.
                        mBuilder.setAutoCancel(true);
                        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                }
            } catch (Exception e) {
                Log.e("GCMNotificationHelper", e.getLocalizedMessage());
            }

        }
    }

    /**
     * Starts the order-details screen immediately with the caller's order, using the same action
     * and extras as the fuel-data notification above.
     */
    public void showReceipt(String orderId, FuelOrder fuelOrder, Context context) {
        Intent intent = new Intent(IntentEnum.ACTION_TRANSACTION.getActionString());
        intent.putExtra("showDetailsScreen", true);
        intent.putExtra("id", orderId);
        intent.putExtra("fuel_order", fuelOrder);
        context.startActivity(intent);
    }

}
