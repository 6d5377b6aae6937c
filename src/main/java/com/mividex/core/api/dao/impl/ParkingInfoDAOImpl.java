/*
 * Fetches parking information for one point from "parking/info", with the point id URL-encoded as
 * UTF-8 into the pointId query parameter. The body is mapped to ParkingInfo and passed unchanged
 * to the listener if there is one. Exceptions raised while encoding, building or queuing the
 * request are logged and passed to the error listener as a VolleyError.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.ParkingInfoDAO;
import com.mividex.core.api.model.ParkingInfo;
import com.mividex.core.api.utils.Log;

import java.net.URLEncoder;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

public class ParkingInfoDAOImpl extends BaseDAO implements ParkingInfoDAO {

    private static final String TAG = ParkingInfoDAOImpl.class.getSimpleName();

    public ParkingInfoDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    @Override
    public void getParkingInfo(String pointId, final Response.Listener<ParkingInfo> responseListener,
                               Response.ErrorListener errorListener, Context mContext) {

        try {
            MOJacksonRequest<ParkingInfo> request = new MOJacksonRequest<>(
                    mContext,
                    baseUrl + "parking/info?pointId=" + URLEncoder.encode(pointId, "UTF-8"),
                    null,
                    ParkingInfo.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<ParkingInfo>() {

                        @Override
                        public void onResponse(ParkingInfo response) {
                            // The listener is optional; the ParkingInfo is passed on exactly as
                            // Jackson built it.
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    },
                    errorListener,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            // Logs and then reports the same exception message, so queuing failures reach the
            // caller the same way network errors do.
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

}
