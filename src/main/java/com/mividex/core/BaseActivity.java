package com.mividex.core;

import android.text.TextUtils;

import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;

import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.MONotificationView;

/**
 * Base activity of the app screens. Subclasses that register with MyOrderStateChangeManager get
 * the shared messages shown as banners.
 */
public class BaseActivity extends MOBaseActivity implements MyOrderStateChangeListener {

    private MONotificationView notificationView;

    @Override
    public void onStateChange(MyOrderState state, int eventType) {
        if (eventType == MyOrderStateChangeManager.EVENT_MESSAGE_SHOW) {
            showMessage(state.getNotification());
        }
    }

    /**
     * Shows the notification as a banner, or as a toast when it asks for one. Null or empty
     * messages are ignored.
     */
    public void showMessage(MONotification notification) {
        if (notification != null && !TextUtils.isEmpty(notification.getMessage())) {
            if (notificationView == null) {
                notificationView = new MONotificationView(this);
            }
            notificationView.showCustomMessage(notification);
        }
    }

    public void onNotification(String message, boolean showAsToast) {
        showMessage(new MONotification(message, MONotification.NotificationType.SUCCESS, null, showAsToast));
    }

    /**
     * Loading view for the fragments of this activity: the progress dialog.
     */
    public void showLoadingView(boolean show) {
        if (show) {
            showProgressDialog();
        } else {
            dismissProgressDialog();
        }
    }

    @Override
    public void finish() {
        if (notificationView != null) {
            notificationView.removeCustomMessage();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (notificationView != null) {
            notificationView.removeCustomMessage();
        }
        super.onDestroy();
    }
}
