/*
 * Jackson polymorphic root for rules, chosen by the JSON "type" property. A missing or unknown
 * type falls to defaultImpl Void, which Jackson turns into a null rule. Subclasses evaluate
 * asynchronously in succeeds and report to a Rule.Listener, while the base succeeds never calls
 * it. getDateFromOrder is a shared helper that turns an order time string into a Date.
 */
package com.mividex.core.api.model.rule;

import android.content.ContentValues;
import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mividex.core.api.model.BaseEntity;
import com.mividex.core.api.model.HistoricalOrder;
import com.mividex.core.api.model.Rule;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, defaultImpl = Void.class, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = NoRunningParkingSessionRule.class, name = "noRunningParkingSession"),
        @JsonSubTypes.Type(value = HistoricalOrderRule.class, name = "historicalOrder"),
        @JsonSubTypes.Type(value = HistoricalOrderMatchForNearbyLocationRule.class, name = "historicalOrderMatchForNearbyLocation"),
        @JsonSubTypes.Type(value = NearbyLocationRule.class, name = "nearByLocation"),
        @JsonSubTypes.Type(value = CurrentParkingSessionRunningOutRule.class, name = "currentParkingSessionRunningOut"),
        @JsonSubTypes.Type(value = NearbyCurrentParkingSessionRule.class, name = "nearbyCurrentParkingSession")
})
public class BaseRule extends BaseEntity implements Rule {

    @JsonProperty("description")
    private String description;

    // Boxed, so an absent JSON value stays null instead of zero.
    @JsonProperty("successScore")
    private Integer successScore;

    @JsonProperty("successRequired")
    private boolean successRequired;

    // No setter exists; Jackson writes it through the field annotation.
    @JsonProperty("failureRequired")
    private boolean failureRequired;

    public BaseRule() {
    }

    @Override
    public boolean isSuccessRequired() {
        return successRequired;
    }

    public void setSuccessRequired(boolean successRequired) {
        this.successRequired = successRequired;
    }

    @Override
    public boolean isFailureRequired() {
        return failureRequired;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Integer getSuccessScore() {
        return successScore;
    }

    public void setSuccessScore(Integer successScore) {
        this.successScore = successScore;
    }

    @Override
    public ContentValues getDbContentValues() {
        return null;
    }

    @Override
    public void succeeds(final Rule.Listener listener, final Context context) {
    }

    // Expects a date, a T, a time to the second and one zone character, shaped like
    // yyyy-MM-ddTHH:mm:ssZ. The final character is removed and remembered, and the T split yields
    // the date and time halves. They are rejoined with a space before parsing.
    public Date getDateFromOrder(HistoricalOrder historicalOrder) {

        String orderDate = historicalOrder.getOrderTime();
        if (orderDate == null) {
            return null;
        }

        // An empty string makes this substring throw, and text without a T fails at divideDate[1];
        // neither case is caught.
        String timeZoneCharacter = orderDate.substring(orderDate.length() - 1, orderDate.length());
        orderDate = orderDate.substring(0, orderDate.length() - 1);

        String[] divideDate = orderDate.split("T");
        orderDate = divideDate[0] + " " + divideDate[1];

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        //Handle the UTC timezone.
        if (timeZoneCharacter.equals("Z")) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        Date date = null;

        try {
            date = dateFormat.parse(orderDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
}
