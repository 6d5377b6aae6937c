package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.CouponsResponse;

public interface CouponDAO {

	/**
	 * includeMerchant is a nullable Boolean. Results arrive only as a CouponsResponse.
	 */
	public void getCouponsByMerchantId( final Boolean includeMerchant,final String merchantId, Listener<CouponsResponse> listener,ErrorListener errorListener, Context context);
}
