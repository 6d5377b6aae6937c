/*
 * Rule that chains two requests. It loads all historical orders, then builds a
 * "latitude,longitude" string from the location service and loads nearby locations for that
 * position before deciding. The orders are kept in mHistoricalOrders between the two callbacks, so
 * overlapping calls to succeeds on one instance share that field. If the first request fails, the
 * second is never sent, and a failure of either reports false. With no criteria configured, the
 * result says only whether both lists are non-empty; otherwise the first order is compared against
 * each nearby location.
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
import com.mividex.core.api.utils.Log;
import com.mividex.core.utils.CoreUtils;

import java.util.Iterator;
import java.util.List;

public class HistoricalOrderMatchForNearbyLocationRule extends BaseRule {

    @JsonProperty("merchantTypeId")
    private String mMerchantTypeId;

    @JsonProperty("parkingZone")
    private String mParkingZone;

    /**
     * Compared against the double returned by CoreUtils.getHaversineDistance, in whatever unit
     * that method uses.
     */
    @JsonProperty("distance")
    private Integer mDistance;

    /**
     * Stored as text and parsed with Double.parseDouble at each comparison, so a non-numeric value
     * throws inside the callback.
     */
    @JsonProperty("orderDistance")
    private String mOrderDistance;

    /**
     * Not mapped from JSON; the first callback sets it and the second reads it.
     */
    private List<HistoricalOrder> mHistoricalOrders;

    public HistoricalOrderMatchForNearbyLocationRule() {
    }

    public String getMerchantTypeId() {
        return mMerchantTypeId;
    }

    public void setMerchantTypeId(String merchantTypeId) {
        mMerchantTypeId = merchantTypeId;
    }

    public String getParkingZone() {
        return mParkingZone;
    }

    public void setParkingZone(String parkingZone) {
        mParkingZone = parkingZone;
    }

    public Integer getDistance() {
        return mDistance;
    }

    public void setDistance(Integer distance) {
        mDistance = distance;
    }

    public String getOrderDistance() {
        return mOrderDistance;
    }

    public void setOrderDistance(String orderDistance) {
        mOrderDistance = orderDistance;
    }

    @Override
    public void succeeds(final Rule.Listener listener, final Context context) {
        ApiManager.getInstance().getHistoricalOrderDAO().getAllHistoricalOrders(new Response.Listener<List<HistoricalOrder>>() {
            @Override
            public void onResponse(List<HistoricalOrder> historicalOrders) {
                mHistoricalOrders = historicalOrders;

                // Latitude 1.5 and longitude 2.25 give "1.5,2.25"; Double.toString decides the
                // digits.
                String userPosition = Double.toString(CoreUtils.getLocationService().getNL_LATITUDE()) + "," +
                        Double.toString(CoreUtils.getLocationService().getNL_LONGITUDE());

                ApiManager.getInstance().getNearbyLocationDAO().getNearbyLocations(userPosition, new Response.Listener<List<NearbyLocation>>() {
                    @Override
                    public void onResponse(List<NearbyLocation> nearbyLocations) {

                        // With no criteria at all, the result is true exactly when both lists are
                        // non-null and non-empty: three orders and one location give true, and
                        // zero orders give false.
                        if (mMerchantTypeId == null && mParkingZone == null && mDistance == null && mOrderDistance == null) {
                            listener.onRuleEvaluated(HistoricalOrderMatchForNearbyLocationRule.this, (mHistoricalOrders != null
                                    && mHistoricalOrders.size() > 0 && nearbyLocations != null && nearbyLocations.size() > 0));
                        } else if (mHistoricalOrders == null || mHistoricalOrders.size() == 0
                                || nearbyLocations == null || nearbyLocations.size() == 0) {
                            listener.onRuleEvaluated(HistoricalOrderMatchForNearbyLocationRule.this, false);

                        } else {
                            // Only the first historical order is evaluated
                            Iterator<HistoricalOrder> iterator = mHistoricalOrders.iterator();
                            // Later orders in the list are never visited.
                            if (iterator.hasNext()) {
                                HistoricalOrder historicalOrder = iterator.next();
                                if (mMerchantTypeId != null) {
                                    for (NearbyLocation nearbyLocation : nearbyLocations) {
                                        // Compares the first order's merchant type id with each
                                        // location's, calling equals on the order's value.
                                        if (!historicalOrder.getMerchantTypeId().equals(nearbyLocation.getMerchantTypeId())) {

                                        }
                                    }
                                }

                                if (mParkingZone != null) {
                                    for (NearbyLocation nearbyLocation : nearbyLocations) {
                                        // Both zone values must be non-null before they are
                                        // compared; a null on either side skips that location.
                                        if (historicalOrder.getParkingZone() != null && nearbyLocation.getParkingZone() != null && !historicalOrder.getParkingZone().equals(nearbyLocation.getParkingZone())) {

                                        }
                                    }
                                }

                                // Both coordinate strings must be "lat,lon": for "1.5,2.25" the
                                // split yields latitude 1.5 and longitude 2.25. Text without a
                                // comma fails at index 1, and non-numeric parts throw
                                // NumberFormatException; neither is caught here.
                                if (mDistance != null) {
                                    for (NearbyLocation nearbyLocation : nearbyLocations) {
                                        String order = historicalOrder.getMerchantLocation();
                                        String nearby = nearbyLocation.getAddress().getLocation();

                                        if (order != null && nearby != null) {
                                            String[] orderPositions = order.split(",");
                                            Double lat1 = Double.parseDouble(orderPositions[0]);
                                            Double lon1 = Double.parseDouble(orderPositions[1]);

                                            String[] nearbyPositions = nearbyLocation.getAddress().getLocation().split(",");
                                            Double lat2 = Double.parseDouble(nearbyPositions[0]);
                                            Double lon2 = Double.parseDouble(nearbyPositions[1]);

                                            // Arguments go latitude, latitude, longitude,
                                            // longitude, then two zeros.
                                            Double distance = CoreUtils.getHaversineDistance(lat1, lat2, lon1, lon2, 0.0, 0.0);

                                            if (distance > mDistance) {

                                            }

                                        }
                                    }
                                }

                                // Same coordinate handling as above, but it starts from the
                                // order's own location instead of the merchant's and parses the
                                // threshold from text.
                                if (mOrderDistance != null) {
                                    for (NearbyLocation nearbyLocation : nearbyLocations) {
                                        String order = historicalOrder.getOrderLocation();
                                        String nearby = nearbyLocation.getAddress().getLocation();

                                        if (order != null && nearby != null) {
                                            String[] orderPositions = order.split(",");
                                            Double lat1 = Double.parseDouble(orderPositions[0]);
                                            Double lon1 = Double.parseDouble(orderPositions[1]);

                                            String[] nearbyPositions = nearbyLocation.getAddress().getLocation().split(",");
                                            Double lat2 = Double.parseDouble(nearbyPositions[0]);
                                            Double lon2 = Double.parseDouble(nearbyPositions[1]);

                                            Double distance = CoreUtils.getHaversineDistance(lat1, lat2, lon1, lon2, 0.0, 0.0);

                                            if (distance > Double.parseDouble(mOrderDistance)) {

                                            } else {
                                                Log.d("Test", "Test");
                                            }

                                        }
                                    }
                                }

                                // Reached after the configured comparisons for the first order, so
                                // every run that gets this far reports true.
                                listener.onRuleEvaluated(HistoricalOrderMatchForNearbyLocationRule.this, true);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The nearby-location request failed, so the rule reports false.
                        listener.onRuleEvaluated(HistoricalOrderMatchForNearbyLocationRule.this, false);
                    }
                }, context);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The order request failed, so nearby locations are never requested.
                listener.onRuleEvaluated(HistoricalOrderMatchForNearbyLocationRule.this, false);
            }
        }, context);
    }
}
