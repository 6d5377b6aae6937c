package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.FoursquareResponse;

/**
 * Foursquare lookups. Both calls pair a foursquareId with the merchant's own name or id and report
 * a FoursquareResponse.
 */
public interface FoursquareDAO {
	public void searchMerchant( String merchantName, String foursquareId, Listener<FoursquareResponse> listener ,ErrorListener errorListener, Context context);
    public void getPhotosForMerchant( String merchantId, String foursquareId, Listener<FoursquareResponse> listener ,ErrorListener errorListener, Context context);
}
