/*
 * Sends push-notification registration and topic-subscription requests to the server.
 * registerDevice and removeRegistration send the same four fields to "push/registration", with
 * POST and DELETE. subscribeToTopic and unsubscribeToTopic serialize a NotificationConfig with the
 * shared Jackson mapper and send it to "push/subscription", with POST and DELETE. getTopics sends
 * the app name and merchant group to "push/topics". Each method queues one request, passes the raw
 * response object to the listener if there is one, and turns any exception raised while building
 * the body or request into a VolleyError for the error listener.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.NotificationDAO;
import com.mividex.core.api.model.notification.NotificationConfig;
import com.mividex.core.api.utils.JsonParserHelper;
import com.mividex.core.api.utils.Log;

import java.util.HashMap;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

public class NotificationDAOImpl extends BaseDAO implements NotificationDAO{

    public static  String TAG = NotificationDAOImpl.class.getSimpleName();

    public NotificationDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    /**
     * The four values are gathered into a map and turned into the request body by the inherited
     * getRequestContent. The response class argument is null, and the result is forwarded as
     * received.
     */
    @Override
    public void registerDevice(String appName, String deviceId, String deviceToken, String deviceType, final Response.Listener<Object> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            // HashMap accepts null values, so a null argument stays in the map as a key with a
            // null value; what the body then contains depends on getRequestContent.
            Map<String, Object> params = new HashMap<>();
            params.put("app", appName);
            params.put("deviceId", deviceId);
            params.put("deviceToken", deviceToken);
            params.put("deviceType", deviceType);

            MOJacksonRequest<Object> request = new MOJacksonRequest<>(
                    mContext,
                    baseUrl + "push/registration",
                    getRequestContent(params),
                    null,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object result) {
                            // Without a listener, a successful response is silently dropped.
                            if (responseListener != null)
                                responseListener.onResponse(result);
                        }
                    },
                    errorResponse,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.POST);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // Exceptions from building the body or the request, or from queuing it, reach the
            // caller through the error listener.
            if (errorResponse != null)
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Uses the same URL and the same four fields as registerDevice; only the DELETE method tells
     * the two calls apart, and the fields still travel as a body.
     */
    @Override
    public void removeRegistration(String appName, String deviceId, String deviceToken, String deviceType, final Response.Listener<Object> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("app", appName);
            params.put("deviceToken", deviceToken);
            params.put("deviceId", deviceId);
            params.put("deviceType", deviceType);

            MOJacksonRequest<Object> request = new MOJacksonRequest<>(
                    mContext,
                    baseUrl + "push/registration",
                    getRequestContent(params),
                    null,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object result) {
                            if (responseListener != null)
                                responseListener.onResponse(result);
                        }
                    },
                    errorResponse,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.DELETE);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null)
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    @Override
    public void subscribeToTopic(NotificationConfig config, final Response.Listener<Object> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            // Serialization happens before any request is built, so a config that Jackson cannot
            // write ends in the catch block and nothing is sent.
            String requestBody = JsonParserHelper.getObjectMapper().writeValueAsString(config);

            MOJacksonRequest<Object> request = new MOJacksonRequest<>(
                    mContext,
                    baseUrl + "push/subscription",
                    requestBody,
                    null,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object result) {
                            if (responseListener != null)
                                responseListener.onResponse(result);
                        }
                    },
                    errorResponse,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.POST);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null)
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Mirrors subscribeToTopic with the same URL and body, but sends DELETE instead of POST.
     */
    @Override
    public void unsubscribeToTopic(NotificationConfig config, final Response.Listener<Object> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            String requestBody = JsonParserHelper.getObjectMapper().writeValueAsString(config);

            MOJacksonRequest<Object> request = new MOJacksonRequest<>(
                    mContext,
                    baseUrl + "push/subscription",
                    requestBody,
                    null,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object result) {
                            if (responseListener != null)
                                responseListener.onResponse(result);
                        }
                    },
                    errorResponse,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.DELETE);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null)
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Although this is a GET, the app and merchant group are passed as body content through
     * getRequestContent and are not added to the URL as query parameters.
     */
    @Override
    public void getTopics(String appName, String merchantGroup, final Response.Listener<Object> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("app", appName);
            params.put("merchantGroup", merchantGroup);

            MOJacksonRequest<Object> request = new MOJacksonRequest<>(
                    mContext,
                    baseUrl + "push/topics",
                    getRequestContent(params),
                    null,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object result) {
                            if (responseListener != null)
                                responseListener.onResponse(result);
                        }
                    },
                    errorResponse,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null)
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

}
