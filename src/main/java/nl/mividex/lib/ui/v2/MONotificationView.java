/*
 * Shows one message at a time as a coloured banner, either as a panel view added straight to the
 * activity's window below the status bar or inside a toast. Showing a message first removes the
 * current banner, then inflates a fresh one with the icon and colour for its type. A window banner
 * slides out and is removed when touched or after five seconds, and a pending slide-out never
 * removes a newer banner. The last notification passed in is kept in a static field shared by all
 * instances.
 */
package nl.mividex.lib.ui.v2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import nl.mividex.lib.R;
import nl.mividex.lib.model.MONotification;
import com.mividex.core.utils.DefaultAnimationsBuilder;

public class MONotificationView {

    /**
     * Needed by every show and remove call; an instance built with the no-argument constructor has
     * none.
     */
    Activity activity;
    /**
     * Static, so it holds the most recent notification from any instance in the process.
     */
    private static MONotification lastNotificationShown;
    private RelativeLayout relativeErrorMsg;
    /**
     * Handler and runnable of the pending timed dismissal, kept so a new message can cancel the
     * previous timer.
     */
    private Handler handler;
    private Runnable removeNotification;
    private static final int[] ACTION_BAR_SIZE = new int[]{android.R.attr.actionBarSize};


    public MONotificationView(){}

    public MONotificationView(Activity activity) {
        this.activity = activity;
    }

    private WindowManager.LayoutParams getActionBarLayoutParams() {
        Rect rect = new Rect();
        // The top edge of the visible display frame is the status bar height, so the banner is
        // placed just below it.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;

        TypedArray ta = activity.obtainStyledAttributes(ACTION_BAR_SIZE);
        ta.recycle();

        // A not-focusable application panel, full width and as tall as its content, so key input
        // stays with the activity while the banner shows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP;
        params.x = 0;
        params.y = statusBarHeight;
        return params;
    }

    public void removeCustomMessage() {
        // Only a view still attached to a window is removed, at once, as a finishing activity
        // needs. The field is always cleared, so the next message inflates a fresh view.
        if (relativeErrorMsg != null && relativeErrorMsg.getWindowToken() != null) {
            activity.getWindowManager().removeViewImmediate(
                    relativeErrorMsg);
        }
        relativeErrorMsg = null;

    }

    /**
     * Touch and timer dismissal: the banner slides out first and is removed when the animation
     * ends, unless it was removed or replaced meanwhile.
     */
    private void slideOutCustomMessage() {
        // The view is captured so the delayed check can tell whether this banner is still the
        // current one.
        final RelativeLayout view = relativeErrorMsg;
        if (view != null && view.getWindowToken() != null) {
            Animation createSlideOutUpAnimation = DefaultAnimationsBuilder.buildDefaultSlideOutUpAnimation(view);
            view.startAnimation(createSlideOutUpAnimation);
            // The delay equals the animation's duration hint, so removal happens as the slide
            // ends; if another message replaced or removed the banner meanwhile, the field no
            // longer matches and nothing is removed.
            view.postDelayed(new Runnable() {
                public void run() {
                    if (relativeErrorMsg == view) {
                        removeCustomMessage();
                    }
                }
            }, createSlideOutUpAnimation.computeDurationHint());
        }
    }

    /**
     * The overloads fill in a null click intent and showAsToast false, build a MONotification and
     * pass it to the single-notification version.
     */
    public void showCustomMessage(String message, MONotification.NotificationType notificationType) {
        showCustomMessage(message, notificationType, null);
    }

    public void showCustomMessage(String message, MONotification.NotificationType notificationType, boolean showAsToast) {
        showCustomMessage(message, notificationType, null, showAsToast);

    }

    public void showCustomMessage(final String message, final MONotification.NotificationType notificationType, Intent onClickIntent) {
        showCustomMessage(message, notificationType, onClickIntent, false);
    }

    public void showCustomMessage(final String message, final MONotification.NotificationType notificationType, Intent onClickIntent, boolean showAsToast) {
        final MONotification notification = new MONotification(message, notificationType, onClickIntent, showAsToast);

        showCustomMessage(notification);
    }

    public void showCustomMessage(final MONotification notification) {

        // Clears the current banner first, which also leaves relativeErrorMsg null, so the branch
        // below inflates a new view.
        removeCustomMessage();
        lastNotificationShown = notification;
        if (relativeErrorMsg == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without a parent because it is attached to the window manager or to a
            // toast, not to a view hierarchy.
            relativeErrorMsg = (RelativeLayout) inflater.inflate(
                    R.layout.notification_layout, null);
            Animation createSlideInDownAnimation = DefaultAnimationsBuilder.buildDefaultSlideInDownAnimation(relativeErrorMsg);
            relativeErrorMsg.startAnimation(createSlideInDownAnimation);
            TextView txtErrorMsg = (TextView) relativeErrorMsg.findViewById(R.id.txtErrorMsg);
            // The message is read as HTML, so markup in it is rendered and characters such as <
            // must be escaped to show literally.
            txtErrorMsg.setText(Html.fromHtml(notification.getMessage()));

            ImageView image = (ImageView) relativeErrorMsg.findViewById(R.id.image);

            switch (notification.getNotificationType()) {
                case ERROR:
                    image.setImageResource(R.drawable.ic_message_alert_white);
                    relativeErrorMsg.setBackgroundColor(activity.getResources().getColor(R.color.alert_red));
                    break;
                case WARNING:
                    image.setImageResource(R.drawable.ic_message_info_white);
                    relativeErrorMsg.setBackgroundColor(activity.getResources().getColor(R.color.alert_blue));
                    break;
                case SUCCESS:
                    image.setImageResource(R.drawable.ic_message_check_white);
                    relativeErrorMsg.setBackgroundColor(activity.getResources().getColor(R.color.alert_green));
                    break;
            }

            // Toast banners get no touch handling; only window banners can be touched away and
            // launch the click intent.
            if(!notification.isShowAsToast()){
                relativeErrorMsg.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Once: the banner stays on screen while it slides out.
                        view.setOnTouchListener(null);
                        if (notification.getOnClickIntent() != null) {
                            activity.startActivity(notification.getOnClickIntent());
                        }
                        slideOutCustomMessage();
                        // Returning false leaves the touch unconsumed.
                        return false;
                    }
                });
            }


        }

        // A failed addView is only logged; the five-second timer starts anyway, and its slide-out
        // skips a view that has no window token.
        if(!notification.isShowAsToast()){
            try {
                activity.getWindowManager().addView(relativeErrorMsg, getActionBarLayoutParams());
            } catch (Exception e) {
                Log.e(MOBaseActivity.class.getSimpleName(), e.getMessage());
            }
            removeNotificatioUsingTimer(5000);
        } else {
            // The toast takes the banner as its view, spans the width at the top and closes itself
            // after the long duration; no dismissal timer is started for it.
            Toast notificationToast = new Toast(activity);
            notificationToast.setView(relativeErrorMsg);
            notificationToast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP,0,0);
            notificationToast.setDuration(Toast.LENGTH_LONG);
            notificationToast.show();
        }

    }


    public static MONotification getLastNotificationShown() {
        return lastNotificationShown;
    }

    /**
     * Each call cancels the previous pending dismissal and schedules a new one, so only the latest
     * banner's timer fires. For example, a second message two seconds after the first is slid out
     * five seconds after the second. The Handler binds to the calling thread's looper, so this
     * must run on a thread that has one, such as the main thread.
     */
    private void removeNotificatioUsingTimer(long delay) {
        if (handler != null) {
            handler.removeCallbacks(removeNotification);
        }
        handler = new Handler();
        removeNotification = new Runnable() {
            public void run() {
                slideOutCustomMessage();
            }
        };
        handler.postDelayed(removeNotification, delay);
    }


}
