/*
 * Declares merchant lookups and check-in handling: searching merchants by location, text and type,
 * merchant detail and shop status, merchant types, map clusters, beacon and manual check-in and
 * check-out, and the merchants for a static offer. Network calls report through a Volley Listener
 * and ErrorListener with a Context. getActiveMerchantTypeFromDb and getMerchantTypeById return
 * values directly, and reorderMerchantTypeBySwaping returns a DataLoader that reports through a
 * DataLoadListener.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.MOBeacon;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantCheckInStatus;
import com.mividex.core.api.model.MerchantClusterResponse;
import com.mividex.core.api.model.MerchantStatus;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.MerchantTypeResponse;
import com.mividex.core.api.model.MerchantsResponse;
import com.mividex.core.api.model.MerchatCheckInOut;

import java.util.List;

public interface MerchantDAO {
    /**
     * Fullest overload. The shorter ones drop trailing parameters in turn: isScan,
     * staticOffers with offset, externalId, then limit.
     */
    void getMerchants(String zip, double latitude, double longitude, String city, String term,
                      List<String> merchantTypesList, Listener<MerchantsResponse> listener,
                      ErrorListener errorListener, Context context, Integer limit, String externalId,
                      Integer offset, Boolean staticOffers, Boolean isScan);

    /**
     * limit, offset and staticOffers are boxed types, so any of them can be passed as null.
     */
    void getMerchants(String zip, double latitude, double longitude, String city, String term,
                      List<String> merchantTypesList, Listener<MerchantsResponse> listener,
                      ErrorListener errorListener, Context context, Integer limit, String externalId,
                      Integer offset, Boolean staticOffers);

    /**
     * externalId is a String; getMerchantsByExternalId also looks merchants up by it, taking only
     * a limit and isScan besides.
     */
    void getMerchants(String zip, double latitude, double longitude, String city, String term,
                      List<String> merchantTypesList, Listener<MerchantsResponse> listener,
                      ErrorListener errorListener, Context context, Integer limit, String externalId);

    void getMerchants(String zip, double latitude, double longitude, String city, String term,
                      List<String> merchantTypesList, Listener<MerchantsResponse> listener,
                      ErrorListener errorListener, Context context, Integer limit);

    /**
     * Takes zip, city and term as Strings beside the coordinates, plus a list of merchant type
     * ids.
     */
    void getMerchants(String zip, double latitude, double longitude, String city, String term,
                      List<String> merchantTypesList, Listener<MerchantsResponse> listener,
                      ErrorListener errorListener, Context context);

    /**
     * includeCategories, includeProducts and includeOffers are nullable Booleans.
     */
    void getMerchantDetail(String merchantId, Boolean includeCategories, Boolean includeProducts,
                           Listener<Merchant> listener, ErrorListener errorListener, Context context, Boolean includeOffers);

    void getMerchantShopStatus(String merchantId, Listener<MerchantStatus> listener, ErrorListener errorListener, Context context);

    /**
     * Merchant types near given coordinates, reported as a MerchantTypeResponse.
     */
    void getMerchantTypes(double latitude, double longitude, Listener<MerchantTypeResponse> listener, ErrorListener errorListener, Context context);

    /**
     * The corners are Strings here, while the other methods take double coordinates.
     * maxScannedResult is a nullable Integer.
     */
    void getClusterMerchant(String topRightLatLong, String bottomLeftLatLong, Integer maxScannedResult, List<String> merchantTypesList, Listener<MerchantClusterResponse> listener, ErrorListener errorListener, Context context);

    /**
     * The only merchant search keyed by externalId alone; isScan is a nullable Boolean and comes
     * last, after the Context.
     */
    void getMerchantsByExternalId(Integer limit,String externalId, Listener<MerchantsResponse> listener, ErrorListener errorListener, Context context, Boolean isScan);

    /**
     * beaconCheckin and beaconCheckout take the MOBeacon itself, and both report a
     * MerchantCheckInStatus.
     */
    void beaconCheckin( MOBeacon beacon, Listener<MerchantCheckInStatus> listener, ErrorListener errorListener, Context context );

    void beaconCheckout( MOBeacon beacon, Listener<MerchantCheckInStatus> listener, ErrorListener errorListener, Context context );

	/**
	 * Checks out by merchant id instead of by beacon, reporting the same status type.
	 */
	void merchantCheckOut(String merchantId, Listener<MerchantCheckInStatus> listener, ErrorListener errorListener, Context context);

	/**
	 * Returns a DataLoader and reports through the DataLoadListener, taking no Context or Volley
	 * callbacks.
	 */
	DataLoader reorderMerchantTypeBySwaping(List<MerchantType> merchantTypeList, DataLoadListener listener);
	List<MerchantType> getActiveMerchantTypeFromDb();

	/**
	 * Takes a primitive int id, while merchants are identified by String ids.
	 */
	MerchantType getMerchantTypeById( int id );

    /**
     * Takes a checkLocation flag and the current position, and delivers a MerchatCheckInOut rather
     * than a check-in status.
     */
    void merchantCheckin( boolean checkLocation, String merchantId, double latitude, double longitude, Listener<MerchatCheckInOut> listener, ErrorListener errorListener, Context context );

    /**
     * Queries the status by merchant id only, with no location.
     */
    void merchantCheckinStatus( String merchantId, Listener<MerchantCheckInStatus> listener, ErrorListener errorListener, Context context );

	/**
	 * The static offer id is passed as a single String.
	 */
	void getMerchantListFromStaticOffer(String staticOfferId, Listener<List<Merchant>> listener, ErrorListener errorListener, Context context);
}
