/*
 * Decides whether at least one of the user's past orders matches a set of optional criteria read
 * from JSON: merchant type, weekday, time of day, absolute time, distance to the merchant and
 * distance to where the order was placed. succeeds fetches every historical order asynchronously
 * and reports the verdict through the listener from either the response or the error callback.
 * Criteria combine with AND on a single order, and orders combine with OR, so the first order that
 * survives every set filter yields true. When no criterion is set, the rule passes as soon as any
 * order exists.
 */
package com.mividex.core.api.model.rule;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.HistoricalOrder;
import com.mividex.core.api.model.Rule;
import com.mividex.core.utils.CoreUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoricalOrderRule extends BaseRule {

    private static final String ID_MERCHANT_TYPE = "merchantTypeId";
    @JsonProperty(ID_MERCHANT_TYPE)
    private Integer mMerchantTypeId;

    /**
     * Maximum weekday gap, wrapping around the week; 0 demands the same weekday, and values of 4
     * or more switch the weekday check off.
     */
    private static final String DELTA_DAY_OF_WEEK = "deltaDayOfWeek";
    @JsonProperty(DELTA_DAY_OF_WEEK)
    private Integer mDeltaDayOfWeek;

    private static final String DELTA_TIME_OF_DAY = "deltaTimeOfDay";
    /**
     * Half-width of a window around the current time of day, with both sides measured from local
     * midnight.
     */
    @JsonProperty(DELTA_TIME_OF_DAY)
    private Integer mDeltaTimeOfDay;  // In seconds

    private static final String DELTA_ABSOLUTE_TIME = "deltaAbsoluteTime";
    /**
     * Allowed gap, in either direction, between the order timestamp and the moment succeeds was
     * called.
     */
    @JsonProperty(DELTA_ABSOLUTE_TIME)
    private Integer mDeltaAbsoluteTime; //In seconds

    /**
     * Upper limit compared directly with the CoreUtils.getHaversineDistance result between the
     * current position and the order's merchant.
     */
    private static final String MERCHANT_DISTANCE = "merchantDistance";
    @JsonProperty(MERCHANT_DISTANCE)
    private Integer mMerchantDistance;

    /**
     * Stored under the JSON key "distance"; it limits how far the current position may be from
     * where the order was placed.
     */
    private static final String ORDER_LOCATION = "distance";
    @JsonProperty(ORDER_LOCATION)
    private Integer mDistance;

    public Integer getMerchantTypeId() {
        return mMerchantTypeId;
    }

    public void setMerchantTypeId(Integer merchantTypeId) {
        mMerchantTypeId = merchantTypeId;
    }

    public Integer getDeltaDayOfWeek() {
        return mDeltaDayOfWeek;
    }

    public void setDeltaDayOfWeek(Integer deltaDayOfWeek) {
        mDeltaDayOfWeek = deltaDayOfWeek;
    }

    public Integer getDeltaTimeOfDay() {
        return mDeltaTimeOfDay;
    }

    public void setDeltaTimeOfDay(Integer deltaTimeOfDay) {
        mDeltaTimeOfDay = deltaTimeOfDay;
    }

    public Integer getDeltaAbsoluteTime() {
        return mDeltaAbsoluteTime;
    }

    public void setDeltaAbsoluteTime(Integer deltaAbsoluteTime) {
        mDeltaAbsoluteTime = deltaAbsoluteTime;
    }

    public Integer getMerchantDistance() {
        return mMerchantDistance;
    }

    public void setMerchantDistance(Integer merchantDistance) {
        mMerchantDistance = merchantDistance;
    }

    public Integer getDistance() {
        return mDistance;
    }

    public void setDistance(Integer distance) {
        mDistance = distance;
    }

    /**************** RULE INTERFACE ************************/

    @Override
    public void succeeds(final Rule.Listener listener, final Context mContext) {
        // Captured once per call, before the request; only the absolute-time check reads it, so
        // that window is measured from the request time and not from the response time.
        final long nowTime = new Date().getTime();
        ApiManager.getInstance().getHistoricalOrderDAO().getAllHistoricalOrders(new Response.Listener<List<HistoricalOrder>>() {
                    @Override
                    public void onResponse(List<HistoricalOrder> response) {
                        // With every criterion null the loop is skipped, and the else branch only
                        // asks whether any order exists.
                        if (HistoricalOrderRule.this.mMerchantTypeId != null || HistoricalOrderRule.this.mDeltaDayOfWeek != null ||
                            HistoricalOrderRule.this.mDeltaTimeOfDay != null || HistoricalOrderRule.this.mDeltaAbsoluteTime != null ||
                            HistoricalOrderRule.this.mMerchantDistance != null || HistoricalOrderRule.this.mDistance != null) {
                            // Each filter below drops the order with continue; reaching the end
                            // means the order met all set criteria.
                            for (HistoricalOrder o : response) {
                                // An order with no merchant type passes this check; otherwise the
                                // ids are compared as strings, so a rule value of 12 matches only
                                // "12".
                                if (HistoricalOrderRule.this.mMerchantTypeId != null && o.getMerchantTypeId() != null && !o.getMerchantTypeId().equals(Integer.toString(HistoricalOrderRule.this.mMerchantTypeId))) continue;
                                // Applied only for deltas below 4; larger deltas leave the weekday
                                // unchecked.
                                if (HistoricalOrderRule.this.mDeltaDayOfWeek != null && HistoricalOrderRule.this.mDeltaDayOfWeek < 4) {
                                    Calendar c = Calendar.getInstance();
                                    // Calendar numbers Sunday as 1 through Saturday as 7, in the
                                    // device's default time zone.
                                    int nowDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                                    Date d = getDateFromOrder(o);
                                    // An order whose date cannot be obtained is dropped while the
                                    // weekday check is active.
                                    if (d == null) continue;
                                    c.setTime(d);
                                    Integer orderDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                                    if (HistoricalOrderRule.this.mDeltaDayOfWeek == 0) { //Meaning this weekday
                                        if (nowDayOfWeek != orderDayOfWeek) continue;
                                    } else {
                                        // Orders up to delta days apart in the same Calendar
                                        // week skip the scan, e.g. today Thursday (5), order
                                        // Tuesday (3), delta 2: 5 - 3 = 2 passes; the difference
                                        // is taken in either direction.
                                        if (Math.abs(nowDayOfWeek - orderDayOfWeek) > HistoricalOrderRule.this.mDeltaDayOfWeek) {
                                            boolean found = false;
                                            // Forward scan across the week boundary: (i + 7) % 7
                                            // folds values past Saturday back, and orderDayOfWeek
                                            // % 7 turns Saturday into 0. E.g. today Saturday (7),
                                            // order Monday (2), delta 2: i = 9 gives 16 % 7 = 2, a
                                            // match.
                                            for (int i = nowDayOfWeek; i <= (nowDayOfWeek + HistoricalOrderRule.this.mDeltaDayOfWeek) && !found; ++i) {
                                                if ((i + 7) % 7 == orderDayOfWeek % 7) {
                                                    found = true;
                                                }
                                            }
                                            if (!found) {
                                                // Backward scan for the other direction, e.g. today
                                                // Sunday (1), order Saturday (7), delta 1: i = 0
                                                // gives 7 % 7 = 0, which equals 7 % 7, so the order
                                                // is kept.
                                                for (int i = nowDayOfWeek; i >= (nowDayOfWeek - HistoricalOrderRule.this.mDeltaDayOfWeek) && !found; --i) {
                                                    if ((i + 7) % 7 == orderDayOfWeek % 7) {
                                                        found = true;
                                                    }
                                                }
                                            }
                                            if (!found) continue;
                                        }
                                    }
                                }
                                if (HistoricalOrderRule.this.mDeltaTimeOfDay != null) {
                                    Calendar c = Calendar.getInstance();
                                    // Shadows the outer nowTime inside this block with the time at
                                    // response, used only for the time-of-day window.
                                    long nowTime = c.getTimeInMillis();
                                    c.set(Calendar.HOUR_OF_DAY, 0);
                                    c.set(Calendar.MINUTE, 0);
                                    c.set(Calendar.SECOND, 0);
                                    c.set(Calendar.MILLISECOND, 0);
                                    // Milliseconds since local midnight today, found by zeroing
                                    // the clock fields of the same Calendar.
                                    long nowTimeDifferent = nowTime - c.getTimeInMillis();
                                    long nowTimeOfDaySeconds = nowTimeDifferent / 1000; //Convert to seconds
                                    // Bounds are exclusive and do not wrap past midnight: now
                                    // 14:00 (50400 s) with delta 3600 accepts orders strictly
                                    // between 46800 and 54000, so 13:30 (48600) passes, while at
                                    // 00:10 (600 s) an order at 23:55 falls outside.
                                    long timeOfDayMinBound = nowTimeOfDaySeconds - HistoricalOrderRule.this.mDeltaTimeOfDay;
                                    long timeOfDayMaxBound = nowTimeOfDaySeconds + HistoricalOrderRule.this.mDeltaTimeOfDay;
                                    Date d = getDateFromOrder(o);
                                    // Unlike the weekday check, an order without a date is not
                                    // dropped here.
                                    if (d != null) {
                                        c.setTime(d);
                                        long orderTime = c.getTimeInMillis();
                                        c.set(Calendar.HOUR_OF_DAY, 0);
                                        c.set(Calendar.MINUTE, 0);
                                        c.set(Calendar.SECOND, 0);
                                        c.set(Calendar.MILLISECOND, 0);
                                        long orderTimeDifference = orderTime - c.getTimeInMillis();
                                        long orderTimeOfDaySeconds = orderTimeDifference / 1000;
                                        if (orderTimeOfDaySeconds >= timeOfDayMaxBound || orderTimeOfDaySeconds <= timeOfDayMinBound) continue;
                                    }
                                }
                                if (HistoricalOrderRule.this.mDeltaAbsoluteTime != null) {
                                    // Drops the last character of the order time and splits on
                                    // "T", giving the "yyyy-MM-dd HH:mm:ss" form parsed below; the
                                    // parse uses the device's default time zone.
                                    String fixedTimestring = o.getOrderTime().substring(0, o.getOrderTime().length() - 1);
                                    String[] merchantTimeParts = fixedTimestring.split("T");
                                    String time = merchantTimeParts[0] + " " + merchantTimeParts[1];
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                    Date timestamp = null;
                                    try {
                                        timestamp = dateFormat.parse(time);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        // An unparseable timestamp drops the order.
                                        continue;
                                    }
                                    long otherTime = timestamp.getTime();
                                    long absoluteDifferenceInMilliseconds = Math.abs(otherTime - nowTime);
                                    // Multiplying by 1000L widens to long before scaling, so a
                                    // delta of 86400 gives an 86,400,000 ms window on either side
                                    // of the request time without int overflow.
                                    if (absoluteDifferenceInMilliseconds > HistoricalOrderRule.this.mDeltaAbsoluteTime * 1000L) continue;
                                }
                                if (HistoricalOrderRule.this.mMerchantDistance != null) {
                                    // The current position is read from the location service at
                                    // response time, once for each order checked.
                                    Double nowLatitude = CoreUtils.getLocationService().getNL_LATITUDE();
                                    Double nowLongitude = CoreUtils.getLocationService().getNL_LONGITUDE();
                                    // The merchant location is a "latitude,longitude" string, and
                                    // both halves are parsed as doubles.
                                    String[] merchantLocationParts = o.getMerchantLocation().split(",");
                                    Double merchantLatitude = Double.parseDouble(merchantLocationParts[0]);
                                    Double merchantLongitude = Double.parseDouble(merchantLocationParts[1]);
                                    // Arguments go latitude, latitude, longitude, longitude; a
                                    // distance equal to the limit still passes.
                                    Double distance = CoreUtils.getHaversineDistance(nowLatitude, merchantLatitude, nowLongitude, merchantLongitude, 0.0, 0.0);
                                    if (distance > HistoricalOrderRule.this.mMerchantDistance) continue;
                                }
                                if (HistoricalOrderRule.this.mDistance != null) {
                                    Double nowLatitude = CoreUtils.getLocationService().getNL_LATITUDE();
                                    Double nowLongitude = CoreUtils.getLocationService().getNL_LONGITUDE();
                                    // An order without a recorded location is dropped while this
                                    // criterion is set.
                                    if (o.getOrderLocation() == null) continue;
                                    String[] orderLocationParts = o.getOrderLocation().split(",");
                                    Double orderLatitude = Double.parseDouble(orderLocationParts[0]);
                                    Double orderLongitude = Double.parseDouble(orderLocationParts[1]);
                                    Double distance = CoreUtils.getHaversineDistance(nowLatitude, orderLatitude, nowLongitude, orderLongitude, 0.0, 0.0);
                                    if (distance > HistoricalOrderRule.this.mDistance) continue;
                                }
                                // The first order that matches fully ends the evaluation with
                                // true.
                                listener.onRuleEvaluated(HistoricalOrderRule.this, true);
                                return;
                            }
                            // Reached when no order survived every set filter, which includes an
                            // empty list.
                            listener.onRuleEvaluated(HistoricalOrderRule.this, false);
                        } else {
                            listener.onRuleEvaluated(HistoricalOrderRule.this, response != null && response.size() > 0);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request reports false, so the listener is still called.
                        listener.onRuleEvaluated(HistoricalOrderRule.this, false);
                    }
                }, mContext);
    }
}
