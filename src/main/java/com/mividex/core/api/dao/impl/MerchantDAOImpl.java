/*
 * Fetches merchant data from the catalogue and check-in REST endpoints and keeps a local SQLite
 * table of merchant types. Each network method builds a URL, some with a query-parameter map, and
 * wraps it in a MOJacksonRequest with the basic headers from MyOrder's API connection. It then
 * queues the request on MobHttpVolley; any exception while building the request goes to the error
 * listener instead. getMerchantTypes merges the server's type list into the "merchantType" table
 * and answers with active rows read back from it, and reorderMerchantTypeBySwaping writes
 * user-chosen positions through a DataLoader. merchantTypeMap is an id-keyed cache that every
 * table read clears and refills, so getMerchantTypeById depends on whichever read ran last.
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
import com.fasterxml.jackson.core.type.TypeReference;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.MerchantDAO;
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
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norvidex.JsonUtils;
import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonListRequest;
import nl.mividex.lib.http.utils.MOJacksonRequest;

public class MerchantDAOImpl extends BaseDAO implements MerchantDAO {

    private static final String TAG = MerchantDAOImpl.class.getSimpleName();
    /**
     * Keyed by MerchantType.getId(). getMerchantTypeFromDb fills it with every row, and
     * getActiveMerchantTypeFromDb fills it only with active rows that pass filterMerchantType.
     * Both clear it first.
     */
    private Map<String, MerchantType> merchantTypeMap;


    public MerchantDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
        merchantTypeMap = new HashMap<>();
    }

    /**
     * Keeps only merchant types whose type maps to a known MerchantTypeEnum.
     *
     * @param merchantType
     */
    private boolean filterMerchantType(MerchantType merchantType) {
        boolean isValid = false;
        if (merchantType != null) {
            // A null row and a type string that fromName cannot resolve are the only two
            // rejections, and getActiveMerchantTypeFromDb drops rows rejected here.
            MerchantType.MerchantTypeEnum merchantTypeEnum = MerchantType.MerchantTypeEnum.fromName(merchantType.getType());
            if (merchantTypeEnum != null) {
                isValid = true;
            }
        }
        return isValid;
    }

    @Override
    public void getMerchantTypes(double latitude, double longitude, final Response.Listener<MerchantTypeResponse> listener, final Response.ErrorListener errorResponse, Context mContext) {

        try {
            // The location is sent as one URL-encoded "lat,lng" value, so 52.37 and 4.89 become
            // "52.37%2C4.89". URLEncoder.encode declares a checked exception, which the outer
            // catch handles.
            MOJacksonRequest<MerchantTypeResponse> request = new MOJacksonRequest<MerchantTypeResponse>(mContext, baseUrl + "catalog/merchantTypes?location=" + URLEncoder.encode(latitude + "," + longitude, "UTF-8"), null, MerchantTypeResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<MerchantTypeResponse>() {
                @Override
                public void onResponse(final MerchantTypeResponse response) {

                    // The listener never receives the server object itself. Every branch answers
                    // with a fresh response whose list is read back from the table.
                    final MerchantTypeResponse merchantTypeResponse = new MerchantTypeResponse();

                    // With no server body, the active rows already stored are returned unchanged.
                    if (response == null) {
                        List<MerchantType> merchantTypeListDB = getActiveMerchantTypeFromDb();
                        merchantTypeResponse.setMerchantTypes(merchantTypeListDB);
                        if (listener != null) {
                            listener.onResponse(merchantTypeResponse);
                        }
                    } else {
                        List<MerchantType> merchantTypeListServer = response.getMerchantTypes();
                        if (merchantTypeListServer != null) {
                            // Takes the overwrite path when the table has no rows, or when its
                            // first row still has user order 0, meaning the user has never
                            // reordered. Calling getMerchantTypeFromDb here also reloads
                            // merchantTypeMap as a side effect.
                            if (getMerchantTypeFromDb() == null || isUserOrder()) {

                                for (MerchantType merchantType : merchantTypeListServer) {
                                    // User order 0 is the "not reordered" marker. It makes
                                    // getMerchantTypeFromDb sort by display order and keeps
                                    // isUserOrder true on the next call.
                                    merchantType.setUserOrder(0);
                                }

                                if (mOpenHelper != null) {
                                    // Constraint failures are ignored, and the listener still
                                    // receives whatever the table holds afterwards.
                                    try {
                                        bulkInsert("merchantType", merchantTypeListServer);
                                    } catch (SQLiteConstraintException ex) {
                                    }
                                }

                                merchantTypeResponse.setMerchantTypes(getActiveMerchantTypeFromDb());
                            } else if (listener != null) {

                                // The merge runs only when a listener is set and the user has
                                // reordered before, so the table has rows here and this list is
                                // not null. Without a listener, nothing from the server is stored
                                // on this path.
                                List<MerchantType> merchantTypeListDB = getMerchantTypeFromDb();

                                boolean isFound;

                                // Each server type is matched against the stored types with
                                // equals. A matched stored entry is swapped for the server object
                                // at the same index, so the user's position survives while the
                                // fields come from the server. An unmatched server type is
                                // appended at the end, and both cases are flagged updated.
                                for (int i = 0; i < merchantTypeListServer.size(); i++) {
                                    isFound = false;

                                    MerchantType merchantTypeServerObj = merchantTypeListServer.get(i);

                                    for (int j = 0; j < merchantTypeListDB.size(); j++) {
                                        MerchantType merchantTypeDBObj = merchantTypeListDB.get(j);
                                        if (merchantTypeServerObj.equals(merchantTypeDBObj)) {
                                            merchantTypeDBObj = merchantTypeServerObj;
                                            merchantTypeDBObj.setUpdated(true);
                                            merchantTypeListDB.set(j, merchantTypeDBObj);
                                            isFound = true;
                                            break;
                                        }
                                    }

                                    if (!isFound) {
                                        merchantTypeServerObj.setUpdated(true);
                                        merchantTypeListDB.add(merchantTypeServerObj);
                                    }

                                }

                                List<MerchantType> newListToUpdate = new ArrayList<MerchantType>();

                                // Only entries flagged updated are renumbered, 1..n in list order.
                                // Example: stored [A,B,C], server [C,A,D] gives list [A,B,C,D]
                                // with A, C and D flagged, so A=1, C=2, D=3. B is left out of the
                                // write.
                                for (int i = 0; i < merchantTypeListDB.size(); i++) {
                                    MerchantType merchantTypeDB = merchantTypeListDB.get(i);
                                    if (!merchantTypeDB.isUpdated()) {
                                        continue;
                                    } else {
                                        merchantTypeDB.setUserOrder(newListToUpdate.size() + 1);
                                        newListToUpdate.add(merchantTypeDB);
                                    }
                                }

                                // The list is never null. The size check only skips the write when
                                // nothing was flagged, for example when the server list is empty.
                                if (newListToUpdate != null && newListToUpdate.size() > 0) {


                                    try {
                                        bulkInsert("merchantType", newListToUpdate);
                                    } catch (SQLiteConstraintException ex) {
                                    }


                                }

                                // Reading the active rows here also leaves merchantTypeMap holding
                                // only active, known types.
                                merchantTypeResponse.setMerchantTypes(getActiveMerchantTypeFromDb());

                            }
                        }


                        // When the server list was null, the response passed on has no merchant
                        // types set by this method.
                        if (listener != null) {
                            listener.onResponse(merchantTypeResponse);
                        }

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // The error listener receives a new VolleyError carrying only the message. If
                    // the success listener is also set, it then receives the stored active types,
                    // so a caller with both listeners gets two callbacks.
                    if (errorResponse != null) {
                        errorResponse.onErrorResponse(new VolleyError(error.getMessage()));
                    }

                    if (listener != null) {

                        MerchantTypeResponse merchantTypeResponse = new MerchantTypeResponse();
                        merchantTypeResponse.setMerchantTypes(getActiveMerchantTypeFromDb());

                        listener.onResponse(merchantTypeResponse);
                    }

                }
            }, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Gives each type a 1-based user order taken from its list position, so [X,Y,Z] becomes 1,2,3,
     * and writes the list in doDBCall. The result is delivered in onPostExecute. Because no order
     * is 0 afterwards, isUserOrder turns false and later getMerchantTypes calls take the merge
     * path instead of overwriting.
     */
    @Override
    public DataLoader reorderMerchantTypeBySwaping(final List<MerchantType> merchantTypeList, final DataLoadListener listener) {

        DataLoader dl = new DataLoader() {
            @Override
            public Object doDBCall() {
                if (mOpenHelper != null) {
                    try {
                        for (int i = 0; i < merchantTypeList.size(); i++) {
                            MerchantType merchantType = merchantTypeList.get(i);
                            merchantType.setUserOrder(i + 1);
                        }


                        if (mOpenHelper != null) {

                            try {
                                bulkInsert("merchantType", merchantTypeList);
                            } catch (SQLiteConstraintException ex) {
                                // A non-empty errorMessage is what sends onPostExecute to onError
                                // instead of onDataLoad.
                                errorMessage = ex.getMessage();
                            }

                        }

                    } catch (SQLiteConstraintException ex) {
                        Log.e(TAG, ex.getMessage());
                        errorMessage = ex.getMessage();
                    }
                }
                // The loaded list is not returned from here. onPostExecute reads the table again
                // instead.
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (listener != null) {

                    if (TextUtils.isEmpty(errorMessage)) {
                        // On success the listener gets every stored row, active or not, and
                        // merchantTypeMap is refilled with all of them.
                        listener.onDataLoad(getMerchantTypeFromDb());
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };

        // The loader is returned after it has been started, so the caller keeps a handle to the
        // running load.
        dl.executeAsync();
        return dl;
    }


    /**
     * POSTs the beacon, serialized to JSON, to merchant/beacon-checkin and passes both listeners
     * straight to the request. A serialization failure reaches the error listener through the
     * catch.
     */
    @Override
    public void beaconCheckin(MOBeacon beacon, Response.Listener<MerchantCheckInStatus> listener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            String json = JsonUtils.parseObjectTOJson(beacon);
            MOJacksonRequest<MerchantCheckInStatus> request = new MOJacksonRequest<>(mContext, baseUrl + "merchant/beacon-checkin", json, MerchantCheckInStatus.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Same flow as beaconCheckin, but POSTs to merchant/beacon-checkout.
     */
    @Override
    public void beaconCheckout(MOBeacon beacon, final Response.Listener<MerchantCheckInStatus> listener, final Response.ErrorListener errorResponse, Context mContext) {
        try {
            String json = JsonUtils.parseObjectTOJson(beacon);
            MOJacksonRequest<MerchantCheckInStatus> request = new MOJacksonRequest<>(mContext, baseUrl + "merchant/beacon-checkout", json, MerchantCheckInStatus.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }


    /**
     * The int id is turned into the string key used by the cache. On a miss, all rows are reloaded
     * from the table and the lookup is tried once more. A hit may come from an earlier active-only
     * read, and the method returns null if the id is still absent or there is no open helper.
     */
    @Override
    public MerchantType getMerchantTypeById(int merchantTypeId) {
        MerchantType merchantType = merchantTypeMap.get(merchantTypeId + "");
        if (merchantType == null) {
            getMerchantTypeFromDb();
            merchantType = merchantTypeMap.get(merchantTypeId + "");
        }

        return merchantType;
    }

    /**
     * Looks only at the first row of an unordered query. It returns true only when that row exists
     * and its user order is 0, and returns false for an empty table or a read error.
     */
    private boolean isUserOrder() {
        MerchantType merchantType = null;
        Cursor cursor = query("merchantType", null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    merchantType = new MerchantType(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error on looping over merchant type by Id ", e);
            } finally {
                cursor.close();
            }
        }

        if (merchantType != null && merchantType.getUserOrder() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null, not an empty list, when there is no open helper or the table has no rows. The
     * cache is cleared before reading, so a failed read leaves it empty.
     */
    private List<MerchantType> getMerchantTypeFromDb() {
        List<MerchantType> merchantTypeList = null;

        if (mOpenHelper != null) {
            Cursor cursor = query("merchantType", null, null, null, null, null);
            merchantTypeMap.clear();
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    merchantTypeList = new ArrayList<MerchantType>();
                    if (cursor.moveToFirst()) {
                        do {
                            MerchantType merchantType = new MerchantType(cursor);
                            merchantTypeList.add(merchantType);
                            merchantTypeMap.put(merchantType.getId(), merchantType);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error on looping over merchant type", e);
                } finally {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }

            // The display-order sort is applied only while the first row's user order is 0. Once
            // the user has reordered, rows stay in query order.
            if (merchantTypeList != null && merchantTypeList.size() > 0) {
                MerchantType merchantType = merchantTypeList.get(0);
                if (merchantType.getUserOrder() != null && merchantType.getUserOrder() == 0) {
                    Collections.sort(merchantTypeList, displayOrderComparator);
                }
            }

        }
        return merchantTypeList;
    }

    /**
     * Sorts ascending by display order using the value's own compareTo.
     */
    private static final Comparator<MerchantType> displayOrderComparator = new Comparator<MerchantType>() {
        @Override
        public int compare(MerchantType lhs, MerchantType rhs) {
            return lhs.getDisplayOrder().compareTo(rhs.getDisplayOrder());
        }
    };

    /**
     * Selects rows whose active column equals "1" and keeps those that filterMerchantType accepts.
     * It returns null when no rows match, and an empty list when rows exist but all are filtered
     * out. On an exception the partly filled list is returned. No sort is applied here.
     */
    @Override
    public List<MerchantType> getActiveMerchantTypeFromDb() {
        List<MerchantType> merchantTypeList = null;

        Cursor cursor = query("merchantType", null, "active =? ", new String[]{1 + ""}, null, null);
        merchantTypeMap.clear();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                merchantTypeList = new ArrayList<MerchantType>();
                if (cursor.moveToFirst()) {
                    do {
                        MerchantType merchantType = new MerchantType(cursor);
                        if (filterMerchantType(merchantType)) {
                            merchantTypeList.add(merchantType);
                            merchantTypeMap.put(merchantType.getId(), merchantType);
                        }
                    } while (cursor.moveToNext());
                }
                // Returning inside try still runs the finally block, so the cursor is closed on
                // every path.
                return merchantTypeList;
            } catch (Exception e) {
                Log.e(TAG, "Error on looping over merchant type", e);
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return merchantTypeList;
    }

    @Override
    public void getMerchants(String zip, double latitude, double longitude, String city, String term, List<String> merchantTypesList, final Response.Listener<MerchantsResponse> listener, final Response.ErrorListener errorResponse, Context mContext) {

        // Each shorter overload fills its missing trailing arguments with null and delegates down
        // the chain to the fullest getMerchants.
        getMerchants(zip, latitude, longitude, city, term, merchantTypesList, listener, errorResponse, mContext, null);
    }

    @Override
    public void getMerchants(String zip, double latitude, double longitude, String city, String term, List<String> merchantTypesList, final Response.Listener<MerchantsResponse> listener, final Response.ErrorListener errorResponse, Context mContext, Integer limit) {
        getMerchants(zip, latitude, longitude, city, term, merchantTypesList, listener, errorResponse, mContext, limit, null);
    }

    @Override
    public void getMerchantsByExternalId(Integer limit, String externalId, Response.Listener<MerchantsResponse> listener, Response.ErrorListener errorResponse, Context mContext, Boolean isScan) {
        // Passing 0 for both coordinates keeps location out of the query, and a null type list
        // adds no type filter, so only limit, merchantIds and isScan can be sent.
        getMerchants(null, 0, 0, null, null, null, listener, errorResponse, mContext, limit, externalId, null, null, isScan);
    }

    @Override
    public void getMerchants(String zip, double latitude, double longitude, String city, String term, List<String> merchantTypesList, final Response.Listener<MerchantsResponse> listener, final Response.ErrorListener errorResponse, Context mContext, Integer limit, String externalId) {
        getMerchants(zip, latitude, longitude, city, term, merchantTypesList, listener, errorResponse, mContext, limit, externalId, null, null);
    }

    @Override
    public void getMerchants(String zip, double latitude, double longitude, String city, String term, List<String> merchantTypesList, final Response.Listener<MerchantsResponse> listener, final Response.ErrorListener errorResponse, Context mContext, Integer limit, String externalId, Integer offset, Boolean staticOffers) {
        getMerchants(zip, latitude, longitude, city, term, merchantTypesList, listener, errorResponse, mContext, limit, externalId, offset, staticOffers, null);
    }

    @Override
    public void getMerchants(String zip, double latitude, double longitude, String city, String term, List<String> merchantTypesList, final Response.Listener<MerchantsResponse> listener, final Response.ErrorListener errorResponse, Context mContext, Integer limit, String externalId, Integer offset, Boolean staticOffers, Boolean isScan) {

        // Only parameters with a value are added. Empty strings and nulls are left out of the
        // query entirely.
        final Map<String, String> map = new HashMap<String, String>();

        if (!TextUtils.isEmpty(term)) {
            map.put("term", term);
        }

        if (!TextUtils.isEmpty(externalId)) {
            map.put("merchantIds", externalId);
        }
        if (!TextUtils.isEmpty(zip)) {
            map.put("postCode", zip);

        }

        if (!TextUtils.isEmpty(city)) {
            map.put("city", city);
        }

        // Location is sent only when both coordinates are non-zero. Latitude 51.5 with longitude 0
        // therefore sends no location at all.
        if (latitude != 0 && longitude != 0) {

            map.put("location", latitude + "," + longitude);
        }

        // A limit of 0 or below is omitted. Offset, in contrast, is sent whenever it is non-null,
        // including 0.
        if (limit != null && limit.intValue() > 0) {
            map.put("limit", limit.toString());
        }

        if (offset != null) {
            map.put("offset", offset.toString());
        }

        if (staticOffers != null) {
            map.put("onlyMerchantsWithStaticOffers", staticOffers.toString());
        }

        if (isScan != null) {
            map.put("isScan", isScan.toString());
        }

        // Type filtering applies only to searches without merchant ids. The ids are joined with
        // commas, so ["3","7"] becomes "3,7", and an empty list adds nothing.
        if (TextUtils.isEmpty(externalId)) {
            String merchantTypeStr = "";
            if (merchantTypesList != null && merchantTypesList.size() > 0) {
                for (String merchantType : merchantTypesList) {
                    if (merchantTypeStr.length() > 0) {
                        merchantTypeStr = merchantTypeStr + "," + merchantType;
                    } else {
                        merchantTypeStr = merchantTypeStr + merchantType;
                    }
                }
                map.put("merchantTypeIds", merchantTypeStr);

            }
        }

        try {

            // NetworkUtils.getRequstPara builds the URL from the path and the parameter map. The
            // GET request has no body.
            MOJacksonRequest<MerchantsResponse> request = new MOJacksonRequest<MerchantsResponse>(mContext, NetworkUtils.getRequstPara(baseUrl + "catalog/merchants", map), null, MerchantsResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }


    }

    /**
     * merchantId is placed into the path as given. Each include flag is sent only when it is
     * non-null, so null and false are not the same here.
     */
    @Override
    public void getMerchantDetail(String merchantId, Boolean includeCategories, Boolean includeProducts, final Response.Listener<Merchant> listener, final Response.ErrorListener errorResponse, Context mContext, Boolean includeOffers) {

        final Map<String, String> map = new HashMap<String, String>();
        if (includeCategories != null) {
            map.put("includeCategories", includeCategories.toString());
        }
        if (includeProducts != null) {
            map.put("includeProducts", includeProducts.toString());
        }
        if (includeOffers != null) {
            map.put("includeOffers", includeOffers.toString());
        }
        try {
            MOJacksonRequest<Merchant> request = new MOJacksonRequest<Merchant>(mContext, NetworkUtils.getRequstPara(baseUrl + "catalog/merchant/" + merchantId, map), null, Merchant.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    @Override
    public void getMerchantShopStatus(String merchantId, final Response.Listener<MerchantStatus> listener, final Response.ErrorListener errorResponse, Context mContext) {

        try {
            // A plain GET to the merchant's status path, with no query parameters.
            MOJacksonRequest<MerchantStatus> request = new MOJacksonRequest<MerchantStatus>(mContext, baseUrl + "catalog/merchant/" + merchantId + "/status", null, MerchantStatus.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * The bounding box is sent with the bottom-left corner as startRange and the top-right corner
     * as endRange. Merchant type ids are joined with commas, as in getMerchants.
     */
    @Override
    public void getClusterMerchant(String topRightLatLong, String bottomLeftLatLong, Integer maxScannedResult, List<String> merchantTypesList, final Response.Listener<MerchantClusterResponse> listener, final Response.ErrorListener errorResponse, Context mContext) {

        final Map<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(bottomLeftLatLong)) {

            map.put("startRange", bottomLeftLatLong);

        }

        if (!TextUtils.isEmpty(topRightLatLong)) {

            map.put("endRange", topRightLatLong);

        }

        // A null or 0 maximum becomes 25, while a negative value is passed through unchanged. Note
        // that the parameter is reassigned.
        if (maxScannedResult == null || maxScannedResult == 0) {
            maxScannedResult = 25;
        }
        map.put("maxResults", maxScannedResult.toString());

        String merchantTypeStr = "";
        if (merchantTypesList != null && merchantTypesList.size() > 0) {
            for (String merchantType : merchantTypesList) {
                if (merchantTypeStr.length() > 0) {
                    merchantTypeStr = merchantTypeStr + "," + merchantType;
                } else {
                    merchantTypeStr = merchantTypeStr + merchantType;
                }
            }

            map.put("merchantTypeIds", merchantTypeStr);

        }

        try {
            MOJacksonRequest<MerchantClusterResponse> request = new MOJacksonRequest<MerchantClusterResponse>(mContext, NetworkUtils.getRequstPara(baseUrl + "catalog/merchant/clusters", map), null, MerchantClusterResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    @Override
    public void merchantCheckinStatus(String merchantId, final Response.Listener<MerchantCheckInStatus> listener, final Response.ErrorListener errorResponse, Context mContext) {

        try {

            // Check-in status is read with a GET on the same check-in path plus "/status".
            MOJacksonRequest<MerchantCheckInStatus> request = new MOJacksonRequest<MerchantCheckInStatus>(mContext, baseUrl + "merchant/checkin/" + merchantId + "/status", null, MerchantCheckInStatus.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    @Override
    public void merchantCheckin(boolean checkLocation, String merchantId, double latitude, double longitude, final Response.Listener<MerchatCheckInOut> listener, final Response.ErrorListener errorResponse, Context mContext) {

        // Unlike getMerchants, both coordinates are always sent, including 0. Everything goes in
        // the query string and the PUT has no body.
        final Map<String, String> map = new HashMap<String, String>();
        map.put("longitude", longitude + "");
        map.put("latitude", latitude + "");
        map.put("checkLocation", String.valueOf(checkLocation));

        try {
            MOJacksonRequest<MerchatCheckInOut> request = new MOJacksonRequest<MerchatCheckInOut>(mContext, NetworkUtils.getRequstPara(baseUrl + "merchant/checkin/" + merchantId, map), null, MerchatCheckInOut.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.PUT);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }


    }

    @Override
    public void merchantCheckOut(String merchantId, final Response.Listener<MerchantCheckInStatus> listener, final Response.ErrorListener errorResponse, Context mContext) {

        try {

            // Check-out is a DELETE on the same path that merchantCheckin PUTs to.
            MOJacksonRequest<MerchantCheckInStatus> request = new MOJacksonRequest<MerchantCheckInStatus>(mContext, baseUrl + "merchant/checkin/" + merchantId, null, MerchantCheckInStatus.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), listener, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.DELETE);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }


    @Override
    public void getMerchantListFromStaticOffer(String staticOfferId, final Response.Listener<List<Merchant>> listener, final Response.ErrorListener errorResponse, Context mContext) {
        try {
            // The raw List request is given a TypeReference for ArrayList<Merchant> so Jackson
            // builds Merchant elements. The wrapper listener forwards the result to the typed
            // listener as an unchecked conversion.
            MOJacksonListRequest<List> request = new MOJacksonListRequest<List>(mContext, baseUrl + "offers/static/merchants/" + staticOfferId, null, List.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<List>() {
                @Override
                public void onResponse(List merchants) {
                    if (listener != null) {
                        listener.onResponse(merchants);
                    }
                }
            }, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET, new TypeReference<ArrayList<Merchant>>() {
            });
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }
}
