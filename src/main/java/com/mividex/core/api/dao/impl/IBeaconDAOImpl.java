/*
 * Fetches beacon data from the backend by building GET requests and placing them on the shared
 * Volley queue, with results delivered to the caller's listeners. All three methods follow the
 * same steps: build a URL from baseUrl, attach the basic headers and error message from the shared
 * API connection, then enqueue. An exception thrown while the request is built or queued is logged
 * and passed to the error listener as a VolleyError, when one is given. Nothing here reads or
 * writes the local database.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.IBeaconDAO;
import com.mividex.core.api.model.MOBeacon;
import com.mividex.core.api.model.MOBeaconListResponse;
import com.mividex.core.api.model.MOBeaconMerchant;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

public class IBeaconDAOImpl extends BaseDAO implements IBeaconDAO {

    /**
     * The tag is built from the interface name, so log lines from this class appear under
     * IBeaconDAO's name.
     */
    private final String TAG = IBeaconDAO.class.getName();

    public IBeaconDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    @Override
    public void getRegisteredIBeacon(final Response.Listener<MOBeaconListResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            // Paths are appended straight to baseUrl, so baseUrl must end with a slash; for
            // example "x/" gives "x/beacon/list". The third argument carries the request body and
            // is null for these GETs.
            MOJacksonRequest<MOBeaconListResponse> request = new MOJacksonRequest(mContext, baseUrl+"beacon/list", null, MOBeaconListResponse.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            // This catch sees only failures raised while building or queuing the request; network
            // errors reach errorListener through the request itself.
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    @Override
    public void getIBeaconByMerchantId(Response.Listener<MOBeacon> responseListener, Response.ErrorListener errorListener, Context mContext, String merchantId) {
        try {
            // merchantId is concatenated without encoding, so a null id produces the path
            // "beacon/null".
            MOJacksonRequest<MOBeacon> request = new MOJacksonRequest(mContext, baseUrl+"beacon/"+merchantId, null, MOBeacon.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    @Override
    public void getMerchantByIBeaconId(Response.Listener<MOBeaconMerchant> responseListener, Response.ErrorListener errorListener, Context mContext, String iBeaconId, String major) {
        // Both values go to NetworkUtils.getRequstPara with the base path, which builds the final
        // request URL from them.
        Map<String, String> params = new HashMap<>();
        params.put("beaconId", iBeaconId);
        params.put("major", major);

        try {
            MOJacksonRequest<MOBeaconMerchant> request = new MOJacksonRequest(mContext, NetworkUtils.getRequstPara(baseUrl+"beacon/merchant", params), null, MOBeaconMerchant.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }
}
