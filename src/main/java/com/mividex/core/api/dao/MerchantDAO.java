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

/**
 * Merchant search, details, types, beacons and check-in and check-out.
 */
public interface MerchantDAO {
    /**
     * Fullest overload. The shorter ones drop trailing parameters in turn: isOnline,
     * includeOpenNow, page with cursor, then limit. Paging can use either the cursor or the page.
     */
    void getMerchants(String keyword, double latitude, double longitude, String orderBy, String sortOrder,
                      List<String> externalMerchantSource, Listener<MerchantsResponse> listener,
                      ErrorListener errorListener, Context context, Integer limit, String cursor,
                      Integer page, Boolean includeOpenNow, Boolean isOnline);

    void getMerchants(String keyword, double latitude, double longitude, String orderBy, String sortOrder,
                      List<String> externalMerchantSource, Listener<MerchantsResponse> listener,
                      ErrorListener errorListener, Context context, Integer limit, String cursor,
                      Integer page, Boolean includeOpenNow);

    void getMerchants(String keyword, double latitude, double longitude, String orderBy, String sortOrder,
                      List<String> externalMerchantSource, Listener<MerchantsResponse> listener,
                      ErrorListener errorListener, Context context, Integer limit, String cursor);

    void getMerchants(String keyword, double latitude, double longitude, String orderBy, String sortOrder,
                      List<String> externalMerchantSource, Listener<MerchantsResponse> listener,
                      ErrorListener errorListener, Context context, Integer limit);

    /**
     * Shortest overload, with no limit or paging parameters.
     */
    void getMerchants(String keyword, double latitude, double longitude, String orderBy, String sortOrder,
                      List<String> externalMerchantSource, Listener<MerchantsResponse> listener,
                      ErrorListener errorListener, Context context);

    /**
     * includeProductData, includeReview and forceRefresh are nullable Booleans.
     */
    void getMerchantDetail(String merchantId, Boolean includeProductData, Boolean includeReview,
                           Listener<Merchant> listener, ErrorListener errorListener, Context context, Boolean forceRefresh);

    void getMerchantShopStatus(String merchantId, Listener<MerchantStatus> listener, ErrorListener errorListener, Context context);

    void getMerchantTypes(double latitude, double longitude, Listener<MerchantTypeResponse> listener, ErrorListener errorListener, Context context);

    /**
     * Coordinates are Strings here, while the other methods take doubles. radius is a nullable
     * Integer.
     */
    void getClusterMerchant(String latitude, String longitude, Integer radius, List<String> typeList, Listener<MerchantClusterResponse> listener, ErrorListener errorListener, Context context);

    /**
     * externalId is only meaningful together with its source.
     */
    void getMerchantsByExternalId(Integer externalId,String source, Listener<MerchantsResponse> listener, ErrorListener errorListener, Context context, Boolean forceRefresh);

    void beaconCheckin( MOBeacon beacon, Listener<MerchantCheckInStatus> listener, ErrorListener errorListener, Context context );

    /**
     * Beacon check-in and check-out take a MOBeacon, while merchantCheckOut takes a merchant id.
     */
    void beaconCheckout( MOBeacon beacon, Listener<MerchantCheckInStatus> listener, ErrorListener errorListener, Context context );

	void merchantCheckOut(String merchantId, Listener<MerchantCheckInStatus> listener, ErrorListener errorListener, Context context);

	/**
	 * Returns a DataLoader and reports through DataLoadListener rather than Volley listeners.
	 */
	DataLoader reorderMerchantTypeBySwaping(List<MerchantType> merchants, DataLoadListener listener);
	/**
	 * Direct reads from the local store, with no callbacks.
	 */
	List<MerchantType> getActiveMerchantTypeFromDb();

	MerchantType getMerchantTypeById( int id );

    /**
     * Takes an automatic flag and the current position, and delivers a MerchatCheckInOut rather
     * than a check-in status.
     */
    void merchantCheckin( boolean automatic, String merchantId, double latitude, double longitude, Listener<MerchatCheckInOut> listener, ErrorListener errorListener, Context context );

    void merchantCheckinStatus( String merchantId, Listener<MerchantCheckInStatus> listener, ErrorListener errorListener, Context context );

	/**
	 * The offer is passed as a single String.
	 */
	void getMerchantListFromStaticOffer(String offer, Listener<List<Merchant>> listener, ErrorListener errorListener, Context context);
}
