/*
 * Declares event lookups: a list near given coordinates, one event by id with coordinates, and a
 * DiscountEvent for an EventPriceType request, each reported through Volley callbacks.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.DiscountEvent;
import com.mividex.core.api.model.Event;
import com.mividex.core.api.model.EventPriceType;

import java.util.List;

public interface EventsDAO {
	public void getEvents(final double latitude, final double longitude,Listener<List<Event>> listener ,ErrorListener errorListener, Context context);
	/**
	 * The only call here that takes no coordinates.
	 */
	public void getEventDiscount(EventPriceType request,Listener<DiscountEvent> listener ,ErrorListener errorListener, Context context);
	public void getEventsById(String eventId,double latitude, double longitude,Listener<Event> listener ,ErrorListener errorListener, Context context);
}
