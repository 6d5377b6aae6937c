/*
 * Declares the asynchronous lookups for a restaurant list and for one restaurant's details.
 * Results and failures arrive through the Volley listeners rather than as return values.
 */
package com.mividex.core.api.dao.tb;

import android.content.Context;

import com.android.volley.Response;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantsResponse;

public interface TBRestaurantsDAO {

    /**
     * Fetches the merchants matching the given location, post code, country and language, and
     * delivers one MerchantsResponse to listener.
     */
    void getMerchants(double latitude, double longitude, String postCode, String countryCode, String language,
                            Response.Listener<MerchantsResponse> listener, Response.ErrorListener errorResponse, Context mContext);

    void getMerchantDetail(double latitude,
                                 double longitude,
                                 String merchantId,
                                 String postCode,
                                 Response.Listener<Merchant> listener, Response.ErrorListener errorResponse, Context mContext);
}
