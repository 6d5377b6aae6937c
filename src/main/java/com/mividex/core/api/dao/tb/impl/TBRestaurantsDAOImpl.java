/*
 * Builds GET requests for restaurant lists and single restaurant details, and hands them to the
 * shared MyOrder API connection for loading. Each method puts only the non-empty inputs into a
 * query map and appends it to a path under the base URL. It then wraps the URL in a
 * MOJacksonRequest with the target model class, taking the basic headers and error message from
 * that same connection. Exceptions thrown while building or queuing a request are logged and
 * passed to the error listener as a VolleyError, so callers see a single error path.
 */
package com.mividex.core.api.dao.tb.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.tb.TBRestaurantsDAO;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantsResponse;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

public class TBRestaurantsDAOImpl  extends BaseDAO implements TBRestaurantsDAO {
    private static final String TAG = TBRestaurantsDAOImpl.class.getSimpleName();

    public TBRestaurantsDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl+"thuisbezorgd/");
    }

    @Override
    public void getMerchants(double latitude,
                             double longitude, String postCode, String countryCode, String language,
                             Response.Listener<MerchantsResponse> listener,
                             Response.ErrorListener errorResponse, Context mContext) {

        // Null or empty strings are left out of the map entirely instead of being sent as blank
        // parameters.
        Map<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(countryCode)) {
            params.put("countryCode", countryCode);
        }
        if (!TextUtils.isEmpty(postCode)) {
            params.put("postCode", postCode);
        }
        if (!TextUtils.isEmpty(language)) {
            params.put("language", language);
        }
        // The location is sent only when both values are non-zero, so 0.0 stands for "no
        // location". For example, 52.37 and 4.89 give "52.37,4.89".
        if (latitude != 0.0 && longitude != 0.0) {
            params.put("location", latitude + "," + longitude);
        }

        MOJacksonRequest<MerchantsResponse> request;
        try {
            request = new MOJacksonRequest<>(mContext,
                    NetworkUtils.getRequstPara(baseUrl + "restaurants", params), null,
                    MerchantsResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
            MyOrder.getInstance().getMoApiConnection().load(mContext, request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    @Override
    public void getMerchantDetail(double latitude, double longitude, String merchantId, String postCode, Response.Listener<Merchant> listener, Response.ErrorListener errorResponse, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(postCode)) {
            params.put("postCode", postCode);
        }
        if (!TextUtils.isEmpty(merchantId)) {
            // The merchant id is sent under the query name restaurantId.
            params.put("restaurantId", merchantId);
        }
        // Same rule as in getMerchants: a zero latitude or longitude drops the location parameter.
        if (latitude != 0.0 && longitude != 0.0) {
            params.put("location", latitude + "," + longitude);
        }

        MOJacksonRequest<Merchant> request;
        try {
            request = new MOJacksonRequest<>(mContext,
                    NetworkUtils.getRequstPara(baseUrl + "restaurant", params), null,
                    Merchant.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
            MyOrder.getInstance().getMoApiConnection().load(mContext, request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }
}
