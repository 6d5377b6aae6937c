/*
 * Declares ticket operations that mix Volley callbacks for remote calls with direct return values
 * for local lookups, including reading and clearing the locally stored ticket list.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response;
import com.mividex.core.api.model.Ticket;

import java.util.List;

public interface TicketDAO {
	/**
	 * Declares both a returned List and a listener that receives a List; which one carries the
	 * result depends on the implementation.
	 */
	List<Ticket> getTickets(Response.Listener<List<Ticket>> listener,
							Response.ErrorListener errorListener,
							Context context);

	List<Ticket> getTicketsById(String orderId);
	
	void markTicketAsUsed(String ticketId, Response.Listener<Ticket> listener,
                          Response.ErrorListener errorListener,
                          Context context);

    void getTicketDetails(String ticketId, Response.Listener<Ticket> listener,
                          Response.ErrorListener errorListener,
                          Context context);

	List<Ticket> getTicketListFromDB();

	void deleteAllTickets();
}
