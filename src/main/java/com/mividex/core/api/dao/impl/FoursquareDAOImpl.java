/*
 * Queries a Foursquare-style venue service with GET requests whose query carries the client id,
 * client secret and a fixed version value from getBaseParam. createSearchParam adds the optional
 * location and text to those base values for the "search" endpoint. getPhotosForMerchant chains
 * two calls: a search, then a lookup of the first venue found by its id. Results go to the
 * caller's listener, and errors raised while building a request go to the error listener.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.FoursquareDAO;
import com.mividex.core.api.model.FoursquareResponse;
import com.mividex.core.api.model.FoursquareVenue;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

public class FoursquareDAOImpl extends BaseDAO implements FoursquareDAO {
	private static final String TAG = FoursquareDAOImpl.class.getSimpleName();
	/**
	 * Sent as client_id on every request through getBaseParam.
	 */
	private final String foursqureClientId;
	private final String foursqureClientSecret;

	
	private static final String IMPLEMENTATION_DATE = "20140425";
	private static final String CLIENT_ID = "client_id";
	private static final String CLIENT_SECRET = "client_secret";

	/**
	 * The id and secret are stored as given; null values are put into the query map unchanged.
	 */
	public FoursquareDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl, String foursqureClientId, String foursqureClientSecret) {
	    super(mOpenHelper, baseUrl);
		this.foursqureClientId = foursqureClientId;
		this.foursqureClientSecret = foursqureClientSecret;
     }
	
	@Override
	public void searchMerchant(String location, String title, final Response.Listener<FoursquareResponse> responseListener, Response.ErrorListener errorResponse, Context mContext) {

		try {
			
			
			MOJacksonRequest<FoursquareResponse> request = new MOJacksonRequest<FoursquareResponse>(mContext, NetworkUtils.getRequstPara(baseUrl + "search", createSearchParam(location, title)), null,
					FoursquareResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
					new Response.Listener<FoursquareResponse>() {
						@Override
						public void onResponse(FoursquareResponse result) {
							if (responseListener != null)
							responseListener.onResponse( result);
						}
					}, errorResponse,MyOrder.getInstance().getMoApiConnection().getErrorMessage(),Request.Method.GET);
			// Add the request to the RequestQueue.
			MobHttpVolley.getInstance(mContext,null).addToRequestQueue(request);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			if (errorResponse != null)
				errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
		}
	}
	
	
	/**
	 * Returns a new mutable map each call, so callers can add their own keys without touching
	 * other requests.
	 */
	private Map<String, String> getBaseParam(){
		Map<String, String> params = new HashMap<String, String>();
		if (CLIENT_SECRET != null && CLIENT_ID != null) {
			params.put(CLIENT_ID, foursqureClientId);
			params.put(CLIENT_SECRET, foursqureClientSecret);
			params.put("v", IMPLEMENTATION_DATE);
		}
		return params;
	}
	private Map<String, String> createSearchParam(String location, String searchString){
		Map<String, String> params = getBaseParam();
			// Empty or null values are left out, so a search with neither location nor title sends
			// only the base parameters.
			if(!TextUtils.isEmpty(location))
				params.put("ll", location);
			if(!TextUtils.isEmpty(searchString))
				params.put("query", searchString);
		return params;
	}

	@Override
	public void getPhotosForMerchant(String location, String title, final Response.Listener<FoursquareResponse> responseListener, final Response.ErrorListener errorResponse, final Context mContext) {																								  
		try 
		{
			// The first step runs the same search as searchMerchant.
			MOJacksonRequest<FoursquareResponse> request = new MOJacksonRequest<FoursquareResponse>(mContext, NetworkUtils.getRequstPara(baseUrl + "search", createSearchParam(location	, title)), null, 
					FoursquareResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), 
					new Response.Listener<FoursquareResponse>() {
						@Override
						public void onResponse(FoursquareResponse response) {

							// The second request is made only when the search returns at least one
							// venue; otherwise only the search result is delivered.
							if(response != null && response.getResponseData() != null && response.getResponseData().getVenues() != null && response.getResponseData().getVenues().size()>0) {
								try 
								{
									// The venue lookup path is the first venue's id appended to
									// baseUrl, with base parameters only, so location and title
									// are not sent again.
									MOJacksonRequest<FoursquareResponse> request = new MOJacksonRequest<FoursquareResponse>(mContext, NetworkUtils.getRequstPara(baseUrl + ((FoursquareVenue) response.getResponseData().getVenues().get(0)).getId(), getBaseParam()), null,
											FoursquareResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
											new Response.Listener<FoursquareResponse>() {
												@Override
												public void onResponse(FoursquareResponse result) {
													if (responseListener != null)
													responseListener.onResponse( result);
												}
											}, errorResponse,  MyOrder.getInstance().getMoApiConnection().getErrorMessage(),Request.Method.GET);
									// Add the request to the RequestQueue.
									MobHttpVolley.getInstance(mContext,null).addToRequestQueue(request);
								} catch (Exception e) {
									Log.e(TAG, e.getMessage());
									if (errorResponse != null)
										errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
								}
							}
							// The search response is always delivered here. Volley hands the
							// queued venue response back later, so the listener can be called
							// twice: first with the search result, then with the venue details.
							if(responseListener!=null)
						    responseListener.onResponse( response);

						} }, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),Request.Method.GET);
			// Add the request to the RequestQueue.
			MobHttpVolley.getInstance(mContext,null).addToRequestQueue(request);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			if (errorResponse != null)
				errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
		}
	}

}
