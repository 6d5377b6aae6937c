/*
 * Fetches the server's suggestion list with one GET to suggestion/suggestions and passes the
 * parsed list to the caller's listener.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.SuggestionsDAO;
import com.mividex.core.api.model.Suggestion;
import com.mividex.core.api.utils.Log;

import java.util.ArrayList;
import java.util.List;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonListRequest;

/**
 * Keeps no state of its own. The request URL is baseUrl, from BaseDAO, followed directly by the
 * path.
 */
public class SuggestionsDAOImpl extends BaseDAO implements SuggestionsDAO {

    private static final String TAG = SuggestionsDAOImpl.class.getSimpleName();

    public SuggestionsDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    /**
     * Builds a raw-typed list request, queues it on MobHttpVolley, and returns at once. An
     * exception during setup is logged and sent to the error listener synchronously.
     */
    @Override
    public void getSuggestions(Response.Listener<List<Suggestion>> responseListener, Response.ErrorListener errorListener, Context mContext) {

        try {

            // The list is parsed as ArrayList<Suggestion> through the type reference
            @SuppressWarnings({"rawtypes", "unchecked"})
            MOJacksonListRequest<List> sr = new MOJacksonListRequest(mContext,
                    baseUrl + "suggestion/suggestions", null, List.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<List>() {

                        @Override
                        public void onResponse(List response) {

                            // The wrapper forwards the raw List to the typed listener, which the
                            // raw types allow at compile time. A null response listener is skipped
                            // here, while the error listener goes to the request unchanged.
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.GET,
                    new TypeReference<ArrayList<Suggestion>>() {
                    });

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(sr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }
}
