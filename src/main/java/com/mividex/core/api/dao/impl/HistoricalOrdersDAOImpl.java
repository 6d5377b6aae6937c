/*
 * Keeps a full local copy of order history in sync with the server. getAllHistoricalOrders reads
 * the "historicalOrders" table, asks the server for the next page starting at the stored count,
 * and appends and stores each non-empty page. It then calls itself again after a one-second delay
 * on the main thread, rereading the table each time, and hands the whole list to the listener once
 * the server returns an empty page. The server page call and the database read, store and remove
 * methods can also be used on their own.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.HistoricalOrdersDAO;
import com.mividex.core.api.model.HistoricalOrder;
import com.mividex.core.api.utils.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonListRequest;

/**
 * Class to implement History API calls
 */
public class HistoricalOrdersDAOImpl extends BaseDAO implements HistoricalOrdersDAO {

    private static final String TAG = HistoricalOrdersDAOImpl.class.getSimpleName();

    /**
     * Page size for each server request, sent as the limit query value.
     */
    private final static String limit = "10";

    public HistoricalOrdersDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    @Override
    public void getAllHistoricalOrders(final Response.Listener<List<HistoricalOrder>> responseListener, final Response.ErrorListener errorListener, final Context mContext) {

        // The stored rows decide the offset, so only pages not already saved are requested.
        final List<HistoricalOrder> historicalOrders = retrieveHistoricalOrdersFromDatabase();
        String offset = "0";

        if (historicalOrders.size() > 0) {
            offset = Integer.toString(historicalOrders.size());
        }

        // Worked example: 20 stored rows give offset "20". A page of 10 makes 30 rows, which are
        // stored; one second later the method runs again with offset "30". When that call returns
        // an empty page, the listener receives all 30 rows.
        getHistoricalOrdersFromServer(offset, limit, new Response.Listener<List<HistoricalOrder>>() {
            @Override
            public void onResponse(List<HistoricalOrder> response) {
                // A null response ends the chain without calling either listener.
                if (null != response) {
                    if (response.size() > 0) {
                        historicalOrders.addAll(response);
                        // The whole list, old rows plus the new page, is handed to bulkInsert, and
                        // the next round reads it back to compute its offset.
                        storeHistoricalOrdersOnDatabase(historicalOrders);
                        // The delay is posted on the main looper, so each later round starts from
                        // the main thread one second after the page is stored.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getAllHistoricalOrders(responseListener,errorListener,mContext);
                            }
                        }, 1000);
                    } else {
                        // Reached only on an empty page; this is the single point where the caller
                        // gets the complete history.
                        responseListener.onResponse(historicalOrders);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null)
                    errorListener.onErrorResponse(error);
            }
        }, mContext);
    }



    @Override
    public void getHistoricalOrdersFromServer(String offset, String limit, final Response.Listener<List<HistoricalOrder>> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            // Offset, limit and the fixed ascending sort order are URL-encoded into the query
            // string; results are deserialised as a list of HistoricalOrder through the
            // TypeReference.
            MOJacksonListRequest<List> request = new MOJacksonListRequest<List>(mContext, baseUrl + "suggestion" + "/" + "orderHistory" +
                    "?offset=" + URLEncoder.encode(offset, "UTF-8") + "&limit=" + URLEncoder.encode(limit, "UTF-8") +
                    "&sortOrder=" + URLEncoder.encode("ASC", "UTF-8"), null, List.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<List>() {
                        @Override
                        public void onResponse(List response) {
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET, new TypeReference<ArrayList<HistoricalOrder>>() {
            });
            // Access the RequestQueue through your singleton class.
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    @Override
    public List<HistoricalOrder> retrieveHistoricalOrdersFromDatabase() {
        List<HistoricalOrder> historicalOrders = new ArrayList<HistoricalOrder>();

        Cursor c = query("historicalOrders", null, null, null, null,null);
        try {
            // Each row becomes one HistoricalOrder; an empty table gives an empty list.
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    HistoricalOrder historicalOrder = new HistoricalOrder(c);
                    historicalOrders.add(historicalOrder);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error on looping historicalOrders", e);
        } finally {
            // The cursor is closed even if building a HistoricalOrder fails, and the rows read
            // before the failure are still returned.
            if (c != null) c.close();
        }
        return historicalOrders;
    }

    @Override
    public void removeHistoricalOrdersFromDatabase() {
        try {
            // Calls the same bulk insert with a null list in place of rows.
            bulkInsert("historicalOrders", null);
        } catch (SQLiteConstraintException ex) {
            Log.e(HistoricalOrdersDAOImpl.class.getSimpleName(), ex.getMessage());
        }
    }

    private void storeHistoricalOrdersOnDatabase(Object result) {
        try {
            // A List is written as given; any other value, including null, is passed on as a null
            // list.
            if (result instanceof List<?>) {
                bulkInsert("historicalOrders", (List) result);
            } else {
                bulkInsert("historicalOrders", null);
            }
        } catch (SQLiteConstraintException ex) {
            Log.e(LoyaltyCardDAOImpl.class.getSimpleName(), ex.getMessage());
        }
    }
}
