/*
 * Calls the fuel endpoints over Volley: list fuel stations, fetch one station, and create, fetch
 * or delete a refuelling order. Each method builds the URL under baseUrl + "fuel/", adds the
 * shared headers and error message from the MyOrder API connection, and queues the request on the
 * shared MobHttpVolley queue. Results come back only through the listeners; nothing is cached or
 * stored in the database. If building or queueing throws, the exception is logged and passed to
 * errorListener as a VolleyError.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.FuelDAO;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.FuelOrderPumpWrapper;
import com.mividex.core.api.model.FuelOrderRequestWrapper;
import com.mividex.core.api.model.FuelOrderStationWrapper;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.utils.JsonParserHelper;
import com.mividex.core.api.utils.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonListRequest;
import nl.mividex.lib.http.utils.MOJacksonRequest;

/**
 * Class to implement Fuel API calls
 */
public class FuelDAOImpl extends BaseDAO implements FuelDAO {

    private static final String TAG = FuelDAOImpl.class.getSimpleName();

    public FuelDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    @Override
    public void getFuelStations(int limit, String location, final Response.Listener<List<FuelStation>> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {

            // The location is URL-encoded and added only when non-null; an empty string still adds
            // "location=".
            String url = baseUrl + "fuel" + "/" + "fuelstations" + (null != location ? "?location=" + URLEncoder.encode(location, "UTF-8") : "");
            // A limit of 0 means no limit parameter. The join depends on whether a location was
            // added: location "52.3,4.9" with limit 5 gives
            // "fuel/fuelstations?location=52.3%2C4.9&limit=5"; a null location with limit 5 gives
            // "fuel/fuelstations?limit=5".
            if (0 != limit)
                url += (url.contains("location=") ? "&limit=" + limit : "?limit=" + limit);

            // The raw List type is passed to the request class, and the TypeReference at the end
            // tells Jackson to build FuelStation elements, which the cast in the callback relies
            // on.
            MOJacksonListRequest<List> request = new MOJacksonListRequest<List>(mContext, url, null, List.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<List>() {
                        @Override
                        public void onResponse(List response) {
                            if (responseListener != null) {
                                // A null response is treated as empty for the sort loop but is
                                // still passed on as null.
                                for (Object obj : response != null ? response : new ArrayList()) {
                                    FuelStation station = (FuelStation) obj;
                                    // Pumps of each station are sorted in place before the
                                    // listener sees the list; this is skipped entirely when there
                                    // is no listener.
                                    station.sortPumps();
                                }
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.GET, new TypeReference<ArrayList<FuelStation>>(){});
            // Access the RequestQueue through your singleton class.
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }


    @Override
    public void getFuelStation(String stationId, final Response.Listener<FuelStation> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            // The station id is appended to the path without encoding, so it must already be safe
            // in a URL.
            MOJacksonRequest<FuelStation> request = new MOJacksonRequest<FuelStation>(mContext, baseUrl + "fuel" + "/" + "fuelstations" + "/" + stationId, null,
                    FuelStation.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
            // Access the RequestQueue through your singleton class.
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    @Override
    public void prepareOrder(@NonNull String fuelStationId, String pumpId, long amount, final Response.Listener<FuelOrder> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            // The body nests the station id and pump id in their own wrapper objects, with the
            // amount beside them at the top level of the JSON.
            FuelOrderRequestWrapper wrapper = new FuelOrderRequestWrapper();
            FuelOrderStationWrapper station = new FuelOrderStationWrapper();
            station.setId(fuelStationId);
            wrapper.setStation(station);
            FuelOrderPumpWrapper pump = new FuelOrderPumpWrapper();
            pump.setId(pumpId);
            wrapper.setPump(pump);
            wrapper.setAmount(amount);

            // Serialised before the request is built, so a serialisation failure is reported to
            // errorListener and nothing is sent.
            String requestBody = JsonParserHelper.parseObjectTOJson(wrapper);
            MOJacksonRequest<FuelOrder> request = new MOJacksonRequest<FuelOrder>(mContext, baseUrl + "fuel" + "/" + "refuellings", requestBody,
                    FuelOrder.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);
            // Access the RequestQueue through your singleton class.
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }


    @Override
    public void deleteOrder(Response.Listener<FuelOrder> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            // DELETE to the collection path with no order id or body, so the server decides which
            // refuelling is removed.
            MOJacksonRequest<FuelOrder> request = new MOJacksonRequest<FuelOrder>(mContext, baseUrl + "fuel" + "/" + "refuellings", null,
                    FuelOrder.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.DELETE);
            // Access the RequestQueue through your singleton class.
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    @Override
    public void getFuelOrder(String orderId, final Response.Listener<FuelOrder> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            // GET for one order; the order id is appended to the path unencoded.
            MOJacksonRequest<FuelOrder> request = new MOJacksonRequest<FuelOrder>(mContext, baseUrl + "fuel" + "/" + "refuellings" + "/" + orderId, null,
                    FuelOrder.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
            // Access the RequestQueue through your singleton class.
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }


}
