/*
 * Favourites held two ways: a local SQLite "favourite" table read into Favourite objects, and a
 * server list fetched or changed over Volley. Both network callbacks store the last
 * FavouriteResponse in one shared field. The isMerchantFavorite and isProductFavorite checks read
 * that field, so they answer only after a list or update response has arrived and until
 * clearFavoriteCache empties it. Request failures while building or queueing are logged and passed
 * to the error listener instead of thrown.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.FavouriteDAO;
import com.mividex.core.api.model.Favourite;
import com.mividex.core.api.model.FavouriteResponse;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

public class FavouriteDAOImpl extends BaseDAO implements FavouriteDAO {
	private static final String TAG = FavouriteDAOImpl.class.getSimpleName();
	
	/**
	 * Replaced by a fresh list on each database read; also returned to the caller, so later reads
	 * do not change a list already handed out.
	 */
	private List<Favourite> favorites = null;
	/**
	 * Last body from either server call; null until one arrives or after clearFavoriteCache, which
	 * makes both favourite checks return false.
	 */
	private FavouriteResponse response;
	
	public FavouriteDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
	    super(mOpenHelper, baseUrl);
     }

    @Override
    public List<Favourite> getFavouriteListFromDB() {
		// A new list each call, so an empty table or a cursor failure yields an empty list, not
		// null.
		favorites = new ArrayList<Favourite>();

		Cursor c = query("favourite", null, null, null, null, null); 
		try {  
	        // The count and moveToFirst checks skip the loop for an empty table; an exception
	        // mid-loop keeps the rows read so far.
	        if (c != null && c.getCount() > 0 && c.moveToFirst()) {  
	            do { 
	            	Favourite mMerchantFav = new Favourite(c);
	            	favorites.add(mMerchantFav);
	            } while (c.moveToNext());  
	        }
	    } catch (Exception e) {  
	    	Log.e(TAG, "Error on looping favourite", e);
	    } finally {  
	    	// Closed in finally so the cursor is released even when a row fails to build.
	    	if(c != null) c.close();  
	    } 			
		return favorites;
    }
	
	@Override
	public void updateFavorite(String productId, Favourite.FavouriteTypeEnum type, String merchantId, boolean isFavorite, final  Response.Listener<FavouriteResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {

		try
		{
			String strRequest = null;
		    Map<String, String> params = new HashMap<String, String>();

			// Merchant favourites put the merchant id in the path; product favourites put the
			// product id in the path and send the merchant id as a query parameter only when it is
			// non-empty.
			if(type.equals(Favourite.FavouriteTypeEnum.MERCHANT)) {
				strRequest = "user/favorite/merchant/" + merchantId;
			} else if(type.equals(Favourite.FavouriteTypeEnum.PRODUCT)) {
				strRequest = "user/favorite/product/" + productId;
				if(!TextUtils.isEmpty(merchantId))
					params.put("merchantId", merchantId);
			}
			
			int httpMethod;
			// The same path serves both directions: true adds the favourite with POST, false
			// removes it with DELETE.
			if(isFavorite) {
				httpMethod = Request.Method.POST;
			} else {
				httpMethod = Request.Method.DELETE;
			}
			MOJacksonRequest<FavouriteResponse> request = new MOJacksonRequest<FavouriteResponse>(mContext, NetworkUtils.getRequstPara(baseUrl + strRequest, params), null,
					FavouriteResponse.class,  MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
					new Response.Listener<FavouriteResponse>() {
						@Override
						public void onResponse(FavouriteResponse result) {
							// The update's body overwrites the cached list, so the favourite
							// checks now answer against this response.
							response = result;
							if(responseListener != null)
							responseListener.onResponse( result);
						}
					} , errorListener,MyOrder.getInstance().getMoApiConnection().getErrorMessage(),httpMethod);
			// Access the RequestQueue through your singleton class.

			MobHttpVolley.getInstance(mContext,null).addToRequestQueue(request);
		}
		catch (Exception e) {
			// Also reached when type is null, since type.equals throws before any request is made.
			Log.e(TAG, e.getMessage());
			if (errorListener != null)
				errorListener.onErrorResponse(new VolleyError(e.getMessage())); 
		}
	}

	@Override
	public FavouriteResponse getFavoriteList(final Response.Listener<FavouriteResponse> responseListener, Response.ErrorListener errorResponse, Context mContext) {

		try {
			MOJacksonRequest<FavouriteResponse> request = new MOJacksonRequest<FavouriteResponse>(mContext, baseUrl + "user/favorite", null, FavouriteResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
					new Response.Listener<FavouriteResponse>() {
						@Override
						public void onResponse(FavouriteResponse result) {
							response = result;
							if(responseListener != null)
							responseListener.onResponse( result);
						}
					}, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),Request.Method.GET);
			
			// Access the RequestQueue through your singleton class.
			MobHttpVolley.getInstance(mContext,null).addToRequestQueue(request);
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			if(errorResponse != null )
	         errorResponse.onErrorResponse( new VolleyError(e.getMessage()));  
		}
		// The request runs asynchronously, so this returns the response cached by an earlier call
		// (or null), not the one just requested.
		return response;
	}

	@Override
	public void clearFavoriteCache() {
		response = null;
	}

	@Override
	public void deleteAllFavorite() {
		if (mOpenHelper != null) {  
			try {  
				// Only SQLiteConstraintException is caught here; other database errors reach the
				// caller.
				delete("favourite", null, null);
			} catch (SQLiteConstraintException e) {
				Log.e(TAG, "error in deleting tickets"); 
			}
		}		
	}


	@Override
	public boolean isMerchantFavorite(String id) {
		boolean isFav = false;
		if(response != null && response.getMerchants() != null)
		{
			for (int index = 0; index < response.getMerchants().size(); index++) {
				// Ids match without regard to case; a null id never matches, so the method returns
				// false.
				if(((Merchant) response.getMerchants().get(index)).getId().equalsIgnoreCase(id)){
					isFav = true;
					break;
				}
			}
		}
		return isFav ;
	}

	@Override
	public boolean isProductFavorite(String id) {
		boolean isFav = false;
		if(response != null && response.getProducts() != null)
		{
			for (int index = 0; index < response.getProducts().size(); index++) {
				// Same case-insensitive scan as for merchants, over the products list of the
				// cached response.
				if(((Product) response.getProducts().get(index)).getId().equalsIgnoreCase(id)){
					isFav = true;
					break;
				}
			}
		}
		return isFav;
	}

}
