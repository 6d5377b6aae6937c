/*
 * Declares favourite handling for products and merchants: the list from the server or the
 * database, toggling, per-id checks and clearing.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.Favourite;
import com.mividex.core.api.model.FavouriteResponse;

import java.util.List;

public interface FavouriteDAO {

	/**
	 * Both returns a FavouriteResponse and reports one through the listener.
	 */
	public FavouriteResponse getFavoriteList( Listener<FavouriteResponse> listener ,ErrorListener errorListener, Context context);
	public void updateFavorite(String productId,Favourite.FavouriteTypeEnum type,String merchantId,boolean toBeFavourited ,Listener<FavouriteResponse> listener ,ErrorListener errorListener, Context context);
	
	/**
	 * Synchronous checks by id that take no callbacks.
	 */
	public boolean isMerchantFavorite(String merchantId);
	public boolean isProductFavorite(String productId);
	public void clearFavoriteCache();

	public void deleteAllFavorite();

	public List<Favourite> getFavouriteListFromDB();
}
