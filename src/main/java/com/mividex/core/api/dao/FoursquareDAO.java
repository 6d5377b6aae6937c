package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.FoursquareResponse;

/**
 * Foursquare lookups. Both calls search by a location and a merchant title and report a
 * FoursquareResponse.
 */
public interface FoursquareDAO {
	public void searchMerchant( String location, String title, Listener<FoursquareResponse> listener ,ErrorListener errorListener, Context context);
    public void getPhotosForMerchant( String location, String title, Listener<FoursquareResponse> listener ,ErrorListener errorListener, Context context);
}
