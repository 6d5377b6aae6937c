/*
 * Keeps an ongoing notification counting down to the end of a parking session that arrives as an
 * intent extra. onStartCommand stores the session and notification id in fields, then starts a
 * thread only if none is alive for this instance. The thread builds the notification once through
 * updateNotification, then rebuilds it from the same builder in a loop. The loop refreshes every
 * minute while more than five minutes remain and every second after that. It ends at the session's
 * end time, when shouldContinue is cleared, or when a newer thread has bumped the static start
 * counter; only a thread that is still current cancels the notification.
 */
package com.mividex.parking.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.utils.CoreUtils;
import com.mividex.parking.R;
import com.mividex.parking.enums.ParkingNotificationActionEnum;
import com.mividex.parking.utils.ParkingConstant;

import java.util.concurrent.TimeUnit;

public class ParkingNotificationService extends Service {

    /**
     * Static, so it outlives a single service instance; each thread keeps the value it incremented
     * to, and a mismatch tells an older thread that a newer one has taken over.
     */
    private static int lastStartedIndex = 0;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Set from each start intent and read by the thread, which notifies and cancels under this id.
     */
    private static int mNotificationId;
    private ParkingSession mParkingSession;
    /**
     * Cleared by onDestroy and stopService; the loop checks it once per pass, so the thread stops
     * only after its current sleep, which can last up to a minute.
     */
    private boolean shouldContinue = true;
    /**
     * True from the moment a thread is launched until it leaves its loop or fails, so repeated
     * start commands on one instance do not start a second countdown.
     */
    private boolean mThreadAlive = false;

    public ParkingNotificationService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is driven through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("onStartCommand", "started");

        if (intent != null && intent.getExtras() != null) {
            // A later start command while the thread runs replaces this field, and the loop reads
            // the field on every pass, so a new end time takes effect from the next tick.
            mParkingSession = (ParkingSession) intent.getExtras().getSerializable(ParkingConstant.PARKING_SESSION_OBJ);
            if (mParkingSession == null) {
                stopSelf();
            }
            mNotificationId = intent.getExtras().getInt(ParkingConstant.NOTIFICATION_KEY);
        } else {
            Log.e("onStartCommand", "intent is null");
        }

        if (!mThreadAlive) {
            lastStartedIndex++;
            // Each thread captures its own index here, to compare with lastStartedIndex in the
            // loop condition and before cancelling.
            final int startedIndex = lastStartedIndex;
            mThreadAlive = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        shouldContinue = true;

                        // The builder keeps this RemoteViews as its content view, so text and
                        // colours set on it inside the loop show up in every later build().
                        RemoteViews mParkingNotificationView = new RemoteViews(getPackageName(), R.layout.parking_notitification_widget);
                        Intent notificationIntent = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationBuilder = new NotificationCompat.Builder(ParkingNotificationService.this);
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                        inboxStyle.setBigContentTitle(getString(R.string.parkingremainingtime));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mParkingNotificationView.setTextColor(R.id.parkingArea, getResources().getColor(android.R.color.black));
                            mParkingNotificationView.setTextColor(R.id.parkingNotificationText, getResources().getColor(android.R.color.black));
                            mParkingNotificationView.setTextColor(R.id.parkingTimeLeft, getResources().getColor(android.R.color.black));
                        }

                        if (mParkingSession != null) {
                            mParkingNotificationView.setImageViewResource(R.id.imageView, R.drawable.ic_parking_zone_code);

                            // A point id that parses to 0 counts as no zone, so neither the area
                            // text nor the inbox line is set.
                            if (Integer.parseInt(mParkingSession.getPointId()) != 0) {
                                mParkingNotificationView.setTextViewText(R.id.parkingArea, mParkingSession.getPointId());
                            }

                            if (Integer.parseInt(mParkingSession.getPointId()) != 0) {
                                inboxStyle.addLine(mParkingSession.getPointId());
                            }

                            if (!TextUtils.isEmpty(mParkingSession.getLicensePlate())) {
                                inboxStyle.addLine(mParkingSession.getLicensePlate());
                            }

                            // Build and Update Notification
                            updateNotification(mNotificationId, inboxStyle, mParkingNotificationView);

                            // The loop runs at least once and continues while the end time is
                            // still ahead, shouldContinue is true and this thread is still the
                            // latest one started.
                            do {
                                long sleepTime = 1000;
                                if (mParkingNotificationView != null) {
                                    long timeLeft = mParkingSession.getEndTime().getTime() - System.currentTimeMillis();
                                    long hour = TimeUnit.MILLISECONDS.toHours(timeLeft);
                                    // Minutes and seconds are the remainders left after whole
                                    // hours and whole minutes; for 3,725,000 ms left, hour is 1,
                                    // min is 62 - 60 = 2 and sec is 3725 - 3720 = 5.
                                    long min = TimeUnit.MILLISECONDS.toMinutes(timeLeft) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeLeft));
                                    long sec = TimeUnit.MILLISECONDS.toSeconds(timeLeft) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLeft));
                                    String text;
                                    String FORMAT;
                                    // Above five minutes the text shows hours and minutes and
                                    // refreshes each minute, e.g. "01h 02min", or "40 " plus the
                                    // minutes label when under an hour. From five minutes down it
                                    // shows "00:04:05" style text for 245,000 ms and refreshes
                                    // each second.
                                    if (timeLeft > TimeUnit.MINUTES.toMillis(5)) {
                                        sleepTime = TimeUnit.MINUTES.toMillis(1);
                                        if (hour > 0) {
                                            FORMAT = "%02dh %02dmin";
                                            text = String.format(FORMAT, hour, min);
                                        } else {
                                            FORMAT = "%02d " + getString(R.string.minutesformate);
                                            text = String.format(FORMAT, min);
                                        }
                                    } else {
                                        sleepTime = TimeUnit.SECONDS.toMillis(1);
                                        FORMAT = "%02d:%02d:%02d";
                                        text = String.format(FORMAT, hour, min, sec);
                                    }

                                    mParkingNotificationView.setTextViewText(R.id.parkingTimeLeft, text);

                                    // The red background starts once fewer than five whole minutes
                                    // remain; at 300,000 ms toMinutes is still 5, so the
                                    // background stays transparent there.
                                    if (TimeUnit.MILLISECONDS.toMinutes(timeLeft) < 5) {
                                        mParkingNotificationView.setInt(R.id.parkingTimeLeft, "setBackgroundColor", Color.RED);
                                    } else {
                                        mParkingNotificationView.setInt(R.id.parkingTimeLeft, "setBackgroundColor", Color.TRANSPARENT);
                                    }

                                    // inboxStyle is the style already set on the builder, so the
                                    // next build picks up this title.
                                    inboxStyle.setBigContentTitle(getString(R.string.parkingremainingtime) + " " + text);
                                    // Notifying under the same id replaces the notification
                                    // already shown.
                                    mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
                                }
                                try {
                                    // An interrupt is only logged; the loop condition is checked
                                    // right after.
                                    Thread.sleep(sleepTime);
                                } catch (Exception e) {
                                    Log.e(ParkingNotificationService.this.getClass().getName(), e + "");
                                }
                            } while (System.currentTimeMillis() < mParkingSession.getEndTime().getTime() && shouldContinue && lastStartedIndex == startedIndex);
                            // A thread that has been replaced leaves the notification to the newer
                            // thread.
                            if (lastStartedIndex == startedIndex) {
                                mNotificationManager.cancel(mNotificationId);
                            }
                            // When the countdown ends, the guard is cleared and the service stops
                            // itself.
                            mThreadAlive = false;
                            ParkingNotificationService.this.stopSelf();
                        }
                    } catch (Exception ex) {
                        Log.e(ParkingNotificationService.this.getClass().getName(), ex + "");
                        // After a failure, the notification is removed only if the manager was
                        // obtained and this thread is still current.
                        if (mNotificationManager != null && lastStartedIndex == startedIndex) {
                            mNotificationManager.cancel(mNotificationId);
                        }
                        mThreadAlive = false;
                    }
                }
            }).start();
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the session extras come back.
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean stopService(Intent name) {
        shouldContinue = false;
        Log.e("stopService", "stop the service");
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        // The thread is not interrupted here; it sees the flag after its current sleep and, if
        // still current, cancels the notification.
        shouldContinue = false;
        Log.e("onDestroy", "destroy the service");
        super.onDestroy();
    }

    private void updateNotification(int notification_id, NotificationCompat.InboxStyle notificationStyle, RemoteViews mParkingNotificationView) {
        Intent notificationIntent = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random request code with FLAG_CANCEL_CURRENT gives the content tap a fresh
        // PendingIntent on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(this, CoreUtils.generateRandomNumber(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // setOngoing(true) stops the user from swiping the notification away; the stop and extend
        // actions both carry this notification id through buildPendingIntent.
        Notification notification = mNotificationBuilder.setContent(mParkingNotificationView).setVisibility(Notification.VISIBILITY_PUBLIC).setSmallIcon(R.drawable.app_notification, 1).setStyle(notificationStyle).setContentIntent(contentIntent).setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_STATUS).setOngoing(true).addAction(0, getString(R.string.stopparking), buildPendingIntent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString(), ParkingNotificationActionEnum.STOP, notification_id)).addAction(0, getString(R.string.extendparking), buildPendingIntent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString(), ParkingNotificationActionEnum.EXTEND, notification_id)).setTicker(getString(R.string.yourparkingsessionis)).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_parking_zone_code)).build();
        mNotificationManager.notify(notification_id, notification);
    }

    // Pending intent for a notification action button (stop or extend)
    private PendingIntent buildPendingIntent(String intent_action, ParkingNotificationActionEnum action, int notification_id) {
        // The enum goes in under "parkingIntent", alongside a boolean OPEN_EXTEND or STOP_PARKING
        // extra that names the same action.
        Intent parkingActionIntent = new Intent(intent_action);
        parkingActionIntent.putExtra("parkingIntent", action);
        parkingActionIntent.putExtra(ParkingConstant.NOTIFICATION_KEY, notification_id);
        if (action == ParkingNotificationActionEnum.EXTEND) {
            parkingActionIntent.putExtra(ParkingConstant.OPEN_EXTEND, true);
        }
        if (action == ParkingNotificationActionEnum.STOP) {
            parkingActionIntent.putExtra(ParkingConstant.STOP_PARKING, true);
        }
        // Extras don't count when the system matches PendingIntents, and both actions share one
        // action string, so the random request code is what keeps the stop and extend intents
        // apart.
        return PendingIntent.getActivity(this, CoreUtils.generateRandomNumber(), parkingActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
