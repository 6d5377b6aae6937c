package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.NearbyLocation;

import java.util.List;

public interface NearbyLocationDAO {
	/**
	 * Searches by merchant name only. The list arrives through the listener.
	 */
	public void getNearbyLocations(String merchantName,Listener<List<NearbyLocation>> listener, ErrorListener errorListener, Context context);
}
