/*
 * Declares fuel-station lookups and fuel-order handling, each reporting through Volley callbacks.
 */
package com.mividex.core.api.dao;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.FuelStation;

import java.util.List;

public interface FuelDAO {
    /**
     * limit is a primitive int and location a String, not coordinate doubles.
     */
    public void getFuelStations(final int limit, final String location, final Listener<List<FuelStation>> listener ,ErrorListener errorListener, Context context);
    public void getFuelStation(final String stationId, final Listener<FuelStation> listener ,ErrorListener errorListener, Context context);
    public void prepareOrder(@NonNull final String fuelStationId, @NonNull final String pumpId, final long amount, final Listener<FuelOrder> response, ErrorListener errorListener, Context context);
    /**
     * Takes no order id, only callbacks and a Context.
     */
    public void deleteOrder(final Listener<FuelOrder> listener ,ErrorListener errorListener, Context context);
    public void getFuelOrder(final String orderId, final Listener<FuelOrder> listener ,ErrorListener errorListener, Context context);
}
