/*
 * Keeps a local SQLite "tickets" table in step with the server's ticket endpoints and serves
 * ticket lists from that table. getTickets queues a GET, bulk-inserts the returned list into the
 * table and then answers the listener with a fresh read from the database. markTicketAsUsed
 * removes the ticket's row once the server confirms it. The read methods (getTicketListFromDB,
 * getTicketsById) return null when no SQLiteOpenHelper is set and otherwise a list, which may be
 * empty.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.TicketDAO;
import com.mividex.core.api.model.Ticket;
import com.mividex.core.api.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonListRequest;
import nl.mividex.lib.http.utils.MOJacksonRequest;

/**
 * Handles database operations related to Tickets
 */

public class TicketDAOImpl extends BaseDAO implements TicketDAO {

    private final String TAG = TicketDAOImpl.class.getName();

    public TicketDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    /**
     * Returns the tickets already stored locally straight away, and queues a GET on "tickets".
     * When that response arrives, the table is refreshed and the listener gets a new database
     * read. The return value is therefore whatever was stored before this call, and only the
     * listener sees the refreshed data.
     */
    @Override
    public List<Ticket> getTickets(final Response.Listener<List<Ticket>> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            MOJacksonListRequest<List> request = new MOJacksonListRequest<List>(
                    mContext, baseUrl + "tickets", null,
                    List.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<List>() {
                        @Override
                        public void onResponse(List response) {

                            // A response that is not a List (including null) leads to bulkInsert
                            // with null instead of the body. The listener is still called
                            // afterwards with whatever the table then holds.
                            if (response instanceof List)
                                bulkInsert("tickets", response);
                            else
                                bulkInsert("tickets", null);

                            // The listener is answered from the database rather than with the
                            // parsed response, so it sees rows in the order getTicketListFromDB
                            // gives them.
                            if (responseListener != null)
                                responseListener.onResponse(getTicketListFromDB());

                        }
                    }, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET, new TypeReference<ArrayList<Ticket>>() {
            });

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null)
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
        }


        // This read runs right after queueing, before any response can arrive. It also runs when
        // building the request failed, after errorResponse has already been called.
        return getTicketListFromDB();
    }

    @Override
    public void getTicketDetails(String ticketId, final Response.Listener<Ticket> responseListener, Response.ErrorListener errorResponse, Context mContext) {

        try {
            MOJacksonRequest<Ticket> request = new MOJacksonRequest<Ticket>(
                    mContext, baseUrl + "tickets/" + ticketId, null,
                    Ticket.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Ticket>() {
                        @Override
                        public void onResponse(Ticket result) {
                            if (responseListener != null)
                                responseListener.onResponse(result);
                        }
                    }, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null)
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Sends a POST to the same tickets/{ticketId} URL that getTicketDetails reads with GET. The
     * ticket is removed locally only after the server responds successfully.
     */
    @Override
    public void markTicketAsUsed(final String ticketId, final Response.Listener<Ticket> responseListener, Response.ErrorListener errorResponse, Context mContext) {

        try {
            MOJacksonRequest<Ticket> request = new MOJacksonRequest<Ticket>(
                    mContext, baseUrl + "tickets/" + ticketId, null,
                    Ticket.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Ticket>() {
                        @Override
                        public void onResponse(Ticket result) {
                            // The local row is deleted before the listener runs, so a listener
                            // that reloads from getTicketListFromDB no longer sees this ticket. If
                            // the request fails, the row stays.
                            delete("tickets", "id = ?", new String[]{ticketId});

                            if (responseListener != null)
                                responseListener.onResponse(result);
                        }
                    }, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null)
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Reads every row of the tickets table into Ticket objects, built with new Ticket(cursor). An
     * error partway through is logged and the rows read so far are kept, and the cursor is always
     * closed.
     */
    @Override
    public List<Ticket> getTicketListFromDB() {
        List<Ticket> tickets = null;
        if (mOpenHelper != null) {
            List<Ticket> ticketList = new ArrayList<Ticket>();
            Cursor c = query("tickets", null,
                    null, null, "orderId", null);
            if (c != null)
                try {
                    if (c.moveToFirst()) {
                        do {
                            Ticket ticket = new Ticket(c);
                            ticketList.add(ticket);
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error on looping over ticket", e);
                } finally {
                    c.close();
                }
            // The query sorts by orderId ascending, and reversing the list makes the highest
            // orderId come first. For example, rows with orderId 1, 2 and 3 are returned as 3, 2,
            // 1.
            Collections.reverse(ticketList);
            tickets = ticketList;
        }
        return tickets;
    }

    /**
     * Despite the parameter name, the value is matched against the orderId column, so this returns
     * every ticket of one order, in the order the query gives them, with no reversal.
     */
    @Override
    public List<Ticket> getTicketsById(String id) {
        List<Ticket> tickets = null;
        if (mOpenHelper != null) {

            List<Ticket> ticketList = new ArrayList<Ticket>();
            Cursor c = query("tickets", null,
                    "orderId =? ", new String[]{id}, null, null);
            if (c != null)
                try {
                    if (c.moveToFirst()) {
                        do {
                            Ticket ticket = new Ticket(c);
                            ticketList.add(ticket);
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error on looping over ticket", e);
                } finally {
                    c.close();
                }
            tickets = ticketList;
        }
        return tickets;
    }

    /**
     * Empties the tickets table. An SQLiteConstraintException is only logged, so callers cannot
     * tell whether the delete happened.
     */
    @Override
    public void deleteAllTickets() {
        if (mOpenHelper != null) {
            try {
                delete("tickets", null, null);
            } catch (SQLiteConstraintException e) {
                Log.e(TAG, "error in deleting tickets");
            }
        }
    }


    /**
     * URLs are built from baseUrl on each call, so a change here applies to every request queued
     * afterwards; requests already queued keep their old URL.
     */
    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
