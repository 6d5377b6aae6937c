/*
 * Fetches the coupon list from the "coupons" endpoint, optionally narrowed to one merchant and
 * optionally with merchant data included, and queues the GET request on the shared MobHttpVolley
 * queue. The server result is handed on through an inner listener that skips a null caller
 * listener. Failures while building or queuing are logged and sent synchronously to errorListener
 * as a VolleyError.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.CouponDAO;
import com.mividex.core.api.model.CouponsResponse;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

public class CouponDAOImpl extends BaseDAO implements CouponDAO {
    /**
     * Fully qualified class name used as the log tag.
     */
    private final String TAG = CouponDAOImpl.class.getName();

    public CouponDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    @Override
    public void getCouponsByMerchantId(Boolean includeMerchant, String merchantId, final Response.Listener<CouponsResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        // A null includeMerchant leaves out the param, while Boolean.toString sends "true" or
        // "false".
        if (includeMerchant != null)
            params.put("includeMerchant", includeMerchant.toString());
        // A null or empty merchantId sends no filter, so the request covers coupons from all
        // merchants.
        if (!TextUtils.isEmpty(merchantId))
            params.put("merchantId", merchantId);
        try {
            MOJacksonRequest<CouponsResponse> request = new MOJacksonRequest<CouponsResponse>(mContext,
                    NetworkUtils.getRequstPara(baseUrl + "coupons", params), null, CouponsResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<CouponsResponse>() {
                // Wrapping the listener lets callers pass a null responseListener without a
                // NullPointerException when the response arrives.
                @Override
                public void onResponse(CouponsResponse response) {
                    if (responseListener != null)
                        responseListener.onResponse(response);
                }
            }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

}
