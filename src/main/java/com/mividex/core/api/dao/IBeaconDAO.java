/*
 * Declares beacon lookups: the registered beacons, the beacon for a merchant, and the merchant for
 * a beacon, each reported through Volley callbacks.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response;
import com.mividex.core.api.model.MOBeacon;
import com.mividex.core.api.model.MOBeaconListResponse;
import com.mividex.core.api.model.MOBeaconMerchant;

public interface IBeaconDAO{
	public void getRegisteredIBeacon( Response.Listener<MOBeaconListResponse> listener, Response.ErrorListener errorListener, Context context );
	/**
	 * The lookup key comes after the Context, as in getMerchantByIBeaconId.
	 */
	public void getIBeaconByMerchantId( Response.Listener<MOBeacon> listener, Response.ErrorListener errorListener, Context context, String merchantId );
	/**
	 * The merchant is identified by beacon uuid plus major, both as Strings.
	 */
	public void getMerchantByIBeaconId( Response.Listener<MOBeaconMerchant> listener, Response.ErrorListener errorListener, Context context, String uuid, String major );
}
