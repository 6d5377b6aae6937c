package com.mividex.core.api.dao;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.FuelStation;

import java.util.List;

/**
 * Fuel station and order calls. Results arrive only through listeners.
 */
public interface FuelDAO {
    public void getFuelStations(final int radius, final String query, final Listener<List<FuelStation>> listener ,ErrorListener errorListener, Context context);
    public void getFuelStation(final String merchantId, final Listener<FuelStation> listener ,ErrorListener errorListener, Context context);
    public void prepareOrder(@NonNull final String fuelStationId, @NonNull final String pumpId, final long quantity, final Listener<FuelOrder> response, ErrorListener errorListener, Context context);
    /**
     * Takes no order id.
     */
    public void deleteOrder(final Listener<FuelOrder> listener ,ErrorListener errorListener, Context context);
    /**
     * The order is looked up by payment id, not by order id.
     */
    public void getFuelOrder(final String paymentId, final Listener<FuelOrder> listener ,ErrorListener errorListener, Context context);
}
