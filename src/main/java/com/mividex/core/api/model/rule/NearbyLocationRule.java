/*
 * Checks whether the nearby-locations service, queried with the current position, returns a
 * location that matches an optional merchant type and maximum distance. The query position is
 * taken when succeeds is called, while distances use a fresh reading taken in the response
 * callback. The first location that passes both set filters yields true; with neither filter set,
 * any returned location is enough, and a request error yields false.
 */
package com.mividex.core.api.model.rule;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.NearbyLocation;
import com.mividex.core.api.model.Rule;
import com.mividex.core.utils.CoreUtils;

import java.util.List;

public class NearbyLocationRule extends BaseRule {

    private static final String ID_MERCHANT_TYPE = "merchantTypeId";
    @JsonProperty(ID_MERCHANT_TYPE)
    private Integer mMerchantTypeId;

    private static final String ID_DISTANCE = "distance";
    @JsonProperty(ID_DISTANCE)
    private Integer mDistance;

    public Integer getMerchantTypeId() {
        return mMerchantTypeId;
    }

    public void setMerchantTypeId(Integer merchantTypeId) {
        mMerchantTypeId = merchantTypeId;
    }

    public Integer getDistance() {
        return mDistance;
    }

    public void setDistance(Integer distance) {
        mDistance = distance;
    }

    @Override
    public void succeeds(final Rule.Listener listener, final Context mContext) {
        String location = Double.toString(CoreUtils.getLocationService().getNL_LATITUDE())+ "," + Double.toString(CoreUtils.getLocationService().getNL_LONGITUDE());
        ApiManager.getInstance().getNearbyLocationDAO().getNearbyLocations(location,
            new Response.Listener<List<NearbyLocation>>() {
                @Override
                public void onResponse(List<NearbyLocation> nearbyLocations) {
                    if (NearbyLocationRule.this.mMerchantTypeId != null || NearbyLocationRule.this.mDistance != null) {
                        for (NearbyLocation n : nearbyLocations) {
                            // Merchant type is compared in string form, so a rule value of 5
                            // matches only "5".
                            if (NearbyLocationRule.this.mMerchantTypeId != null && !n.getMerchantTypeId().equals(Integer.toString(NearbyLocationRule.this.mMerchantTypeId)))
                                continue;
                            // A location without an address skips the distance check and can still
                            // satisfy the rule.
                            if (NearbyLocationRule.this.mDistance != null && n.getAddress() != null) {
                                Double nowLatitude = CoreUtils.getLocationService().getNL_LATITUDE();
                                Double nowLongitude = CoreUtils.getLocationService().getNL_LONGITUDE();
                                String[] locationParts = n.getAddress().getLocation().split(",");
                                Double orderLatitude = Double.parseDouble(locationParts[0]);
                                Double orderLongitude = Double.parseDouble(locationParts[1]);
                                Double distance = CoreUtils.getHaversineDistance(nowLatitude, orderLatitude, nowLongitude, orderLongitude, 0.0, 0.0);
                                // A distance equal to the limit passes; Haversine arguments go
                                // latitude, latitude, longitude, longitude.
                                if (distance > NearbyLocationRule.this.mDistance) continue;
                            }
                            listener.onRuleEvaluated(NearbyLocationRule.this, true);
                            return;
                        }
                        listener.onRuleEvaluated(NearbyLocationRule.this, false);
                    } else {
                        // With no filters set: true for any non-empty result, false for a null or
                        // empty one.
                        listener.onRuleEvaluated(NearbyLocationRule.this, nearbyLocations != null && nearbyLocations.size() > 0);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onRuleEvaluated(NearbyLocationRule.this, false);
                }
            }, mContext);
    }
}
