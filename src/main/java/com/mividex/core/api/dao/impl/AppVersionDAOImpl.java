/*
 * Builds version-check GET requests against baseUrl and hands them to the shared MobHttpVolley
 * queue, so results arrive only through the Volley listeners the caller passes. versionCheckAPI
 * reads the running package's version data and sends it in the path and query, while
 * versionCheckSDK sends a fixed request with no parameters. Both take the basic headers and error
 * message from the MyOrder singleton's API connection, so that connection has to be available
 * before either call.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.AppVersionDAO;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.model.SDKVersion;
import com.mividex.core.api.model.VersionStatus;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

/**
 * Handles App Version code
 *
 */
public class AppVersionDAOImpl extends BaseDAO implements AppVersionDAO {

    /**
     * Both arguments go to BaseDAO; baseUrl is later concatenated directly with each path, as in
     * baseUrl + "checkVersion/sdk".
     */
    public AppVersionDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);

    }

    @Override
    public void versionCheckAPI(Context mContext, String applicationName, String deviceType, final Response.Listener<VersionStatus> responseListener, final Response.ErrorListener errorResponse) {

        final String packageName;
        String version = "";
        int buildNumber = 0;

        packageName = mContext.getPackageName();

        // A missing package (NameNotFoundException) or any failure while building or queuing the
        // request is caught below and reported synchronously to errorResponse as a VolleyError, so
        // the caller gets one error path for both cases.
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            version = pInfo.versionName;
            buildNumber = pInfo.versionCode;

            Map<String, String> params = new HashMap<String, String>();
            params.put("package", packageName);
            params.put("OSVersion", Build.VERSION.RELEASE);
            params.put("deviceType", deviceType);
            params.put("version", version);

            // The build number goes into the path, not the query: name "shop" with versionCode 42
            // gives checkVersion/ANDROID/shop-42, and getRequstPara combines that URL with the
            // four params.
            MOJacksonRequest<VersionStatus> request = new MOJacksonRequest<VersionStatus>(mContext,
                    NetworkUtils.getRequstPara(baseUrl + "checkVersion/ANDROID/" + applicationName + "-" + buildNumber, params), null, VersionStatus.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e("AppVersionDAO", e.getMessage());
            if (errorResponse != null)
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    @Override
    public void versionCheckSDK(final Response.Listener<SDKVersion> responseListener, final Response.ErrorListener errorResponse, Context mContext) {
        // Unlike versionCheckAPI, this has no try/catch, so an exception while building or queuing
        // reaches the caller instead of errorResponse.
        MOJacksonRequest<SDKVersion> request = new MOJacksonRequest<SDKVersion>(mContext,
                baseUrl + "checkVersion/sdk", null, SDKVersion.class,
                MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

        MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
    }
}
