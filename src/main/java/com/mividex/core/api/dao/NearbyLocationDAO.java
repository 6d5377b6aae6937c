package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.NearbyLocation;

import java.util.List;

public interface NearbyLocationDAO {
	/**
	 * Searches by location only. The list arrives through the listener.
	 */
	public void getNearbyLocations(String location,Listener<List<NearbyLocation>> listener, ErrorListener errorListener, Context context);
}
