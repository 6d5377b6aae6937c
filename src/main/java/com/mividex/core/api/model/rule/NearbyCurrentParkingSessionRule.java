/*
 * Passes when an order in status "PARKING_START" was placed within mDistance of any location that
 * the nearby-locations service returns for the current position. Two requests are chained: all
 * historical orders are fetched first, and only a non-empty list triggers the nearby-location
 * lookup, whose listener closes over that list. Each path, including a failure of either request,
 * reports to the listener once.
 */
package com.mividex.core.api.model.rule;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.HistoricalOrder;
import com.mividex.core.api.model.NearbyLocation;
import com.mividex.core.api.model.Rule;
import com.mividex.core.utils.CoreUtils;

import java.util.List;

public class NearbyCurrentParkingSessionRule extends BaseRule {

    private static final String ID_DISTANCE = "distance";

    @JsonProperty(ID_DISTANCE)
    private Integer mDistance;

    public Integer getDistance() {
        return mDistance;
    }

    public void setDistance(Integer distance) {
        mDistance = distance;
    }

    @Override
    public void succeeds(final Rule.Listener listener, final Context mContext) {
        ApiManager.getInstance().getHistoricalOrderDAO().getAllHistoricalOrders(
                  new Response.Listener<List<HistoricalOrder>>() {
                     @Override
                     public void onResponse(final List<HistoricalOrder> historicalOrders) {
                         // An empty order list decides false without querying nearby locations.
                         if (historicalOrders.size() == 0) {
                          listener.onRuleEvaluated(NearbyCurrentParkingSessionRule.this, false);
                         } else {
                         // The position is sampled when the orders arrive and formatted as
                         // "latitude,longitude" for the nearby-location query.
                         String location = Double.toString(CoreUtils.getLocationService().getNL_LATITUDE()) + "," + Double.toString(CoreUtils.getLocationService().getNL_LONGITUDE());
                         ApiManager.getInstance().getNearbyLocationDAO().getNearbyLocations(location,
                                 new Response.Listener<List<NearbyLocation>>() {
                                     @Override
                                     public void onResponse(List<NearbyLocation> response) {
                                         // Orders are scanned in list order, and for each one
                                         // every nearby location is tried until one is within
                                         // range.
                                         for (HistoricalOrder historicalOrder : historicalOrders) {

                                             //Found an open order, check if in bounds of nearby locations.
                                             if (historicalOrder.getOrderStatus() != null && historicalOrder.getOrderStatus().equals("PARKING_START")) {
                                                 // The order location is parsed from a
                                                 // "latitude,longitude" string; Haversine arguments
                                                 // below go latitude, latitude, longitude, longitude.
                                                 String[] orderLocation = historicalOrder.getOrderLocation().split(",");
                                                 Double orderLatitude = Double.parseDouble(orderLocation[0]);
                                                 Double orderLongitude = Double.parseDouble(orderLocation[1]);
                                                 for (NearbyLocation nearbyLocation : response) {
                                                     String[] location = nearbyLocation.getAddress().getLocation().split(",");
                                                     Double locationLatitude = Double.parseDouble(location[0]);
                                                     Double locationLongitude = Double.parseDouble(location[1]);
                                                     Double distance = CoreUtils.getHaversineDistance(orderLatitude, locationLatitude, orderLongitude, locationLongitude, 0.0, 0.0);
                                                     // Inclusive limit: a distance equal to mDistance
                                                     // counts as nearby and ends the evaluation with
                                                     // true.
                                                     if (distance <= mDistance) {
                                                         listener.onRuleEvaluated(NearbyCurrentParkingSessionRule.this, true);
                                                         return;
                                                     }
                                                 }
                                             }
                                         }
                                         // Reached when no open order lies near any returned
                                         // location, or when there are no open orders at all.
                                         listener.onRuleEvaluated(NearbyCurrentParkingSessionRule.this, false);
                                     }
                                 },
                                 new Response.ErrorListener() {
                                     @Override
                                     public void onErrorResponse(VolleyError error) {
                                         listener.onRuleEvaluated(NearbyCurrentParkingSessionRule.this, false);
                                     }
                                 }, mContext);
                     }
                   }},
                  new Response.ErrorListener() {
                      @Override
                      public void onErrorResponse(VolleyError error) {
                          // A failure while fetching orders also reports false, and the nearby
                          // lookup is never made.
                          listener.onRuleEvaluated(NearbyCurrentParkingSessionRule.this, false);
                      }
                  }, mContext);
    }
}
