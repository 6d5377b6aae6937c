package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.notification.NotificationConfig;

/**
 * Push registration and topic subscription. Every result reaches the listener as an untyped
 * Object.
 */
public interface NotificationDAO {
    /**
     * registerDevice and removeRegistration take the same four fields: app name, device id, token
     * and type.
     */
    public void registerDevice( final String appName, final String deviceId, final String deviceToken, final String deviceType, final Listener<Object> listener, final ErrorListener errorListener, final Context context );
    public void removeRegistration( final String appName,final String deviceId, final String deviceToken, final String deviceType, final Listener<Object> listener, final ErrorListener errorListener, final Context context );
    /**
     * getTopics takes only the app name and merchant group, with no device fields.
     */
    public void getTopics ( final String appName, final String merchantGroup, final Listener<Object> listener, final ErrorListener errorListener, final Context context );
    public void subscribeToTopic(NotificationConfig request, Listener<Object> listener, ErrorListener errorListener, Context context);
    public void unsubscribeToTopic(NotificationConfig notificationConfig, Listener<Object> listener, ErrorListener errorListener, Context context);
}
