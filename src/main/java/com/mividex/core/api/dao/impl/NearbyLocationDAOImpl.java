/*
 * Asks the server for location suggestions near a given location string and hands the parsed list
 * to the caller unchanged. The location is URL-encoded as UTF-8 into the query of
 * "suggestion/nearByLocations", and the body is read as ArrayList<NearbyLocation> through the
 * TypeReference. Exceptions raised while encoding, building or queuing the request are logged and
 * passed to the error listener as a VolleyError.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.NearbyLocationDAO;
import com.mividex.core.api.model.NearbyLocation;
import com.mividex.core.api.utils.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonListRequest;

public class NearbyLocationDAOImpl extends BaseDAO implements NearbyLocationDAO {

    private static final String TAG = NearbyLocationDAOImpl.class.getSimpleName();

    public NearbyLocationDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    @Override
    public void getNearbyLocations(String location, final Response.Listener<List<NearbyLocation>> responseListener,
                                   Response.ErrorListener errorListener, Context mContext) {

        try {
            MOJacksonListRequest<List> request = new MOJacksonListRequest<>(
                    mContext,
                    baseUrl + "suggestion/nearByLocations?location=" + URLEncoder.encode(location, "UTF-8"),
                    null,
                    List.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<List>() {

                        @Override
                        public void onResponse(List response) {
                            // The listener is optional; the list is forwarded exactly as
                            // deserialized, with no sorting or filtering.
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    },
                    errorListener,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.GET, new TypeReference<ArrayList<NearbyLocation>>() {
                    });

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            // The same failure is both logged and reported, so callers see encoding and queuing
            // problems just as they see network errors.
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

}
