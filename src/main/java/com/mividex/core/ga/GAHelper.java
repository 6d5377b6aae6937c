/*
 * Sends Google Analytics hits (screen views, timings and events) through the application's
 * APP_TRACKER. Every send method casts the given context's application context to CoreApplication
 * and asks it for the tracker, so it only works inside that application. Enum-based overloads
 * convert constants to their reported text with getName(). A separate helper reads the checkout's
 * chosen payment method for use in labels.
 */
package com.mividex.core.ga;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mividex.core.MerchantTypeNameEnum;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.app.CoreApplication;
import com.mividex.core.checkout.CheckoutManager;

import java.util.Map;
import java.util.Locale;

public class GAHelper {

    /**
     * Maps a merchant type's tag to a screen name and logs it. A null type, an empty tag, or a tag
     * that fromName does not resolve logs nothing. An enum value without a case in the switch also
     * logs nothing.
     */
    public static void logMerchantTypeScreen(MerchantType merchantType, Context mContext) {
        if(merchantType != null && !TextUtils.isEmpty(merchantType.getTag())) {
            MerchantTypeNameEnum merchantTypeNameEnum = MerchantTypeNameEnum.fromName(merchantType.getTag());
            if(merchantTypeNameEnum != null) {
                switch (merchantTypeNameEnum) {
                    case FOOD:
                        logScreen(AnalyticsScreenName.LOCATIONS_HORECA.getName(), mContext);
                        break;
                    case GASSTATION:
                        logScreen(AnalyticsScreenName.LOCATIONS_TANK_STATION.getName(), mContext);
                        break;
                    case PARKING:
                        logScreen(AnalyticsScreenName.LOCATIONS_PARKING.getName(), mContext);
                        break;

                    case CINEMA:
                        logScreen(AnalyticsScreenName.LOCATIONS_CINEMA.getName(), mContext);
                        break;
                    case CARWASH:
                        logScreen(AnalyticsScreenName.LOCATIONS_CAR_WASH.getName(), mContext);
                        break;
                    case THEMEPARKS:
                        logScreen(AnalyticsScreenName.LOCATIONS_THEME_PARKS.getName(), mContext);
                        break;
                    case FLOWERS:
                        logScreen(AnalyticsScreenName.LOCATIONS_FLOWER_SHOPS.getName(), mContext);
                        break;
                    case FIREWORKS:
                        logScreen(AnalyticsScreenName.LOCATIONS_FIREWORKS.getName(), mContext);
                        break;
                    case EVENTS:
                        // Events and the pickup type use their own screen names rather than a
                        // LOCATIONS_ prefixed one.
                        logScreen(AnalyticsScreenName.EVENTS.getName(), mContext);
                        break;
                    case WELLNESS:
                        logScreen(AnalyticsScreenName.LOCATIONS_WELLNESS.getName(), mContext);
                        break;
                    case CATERING:
                        logScreen(AnalyticsScreenName.LOCATIONS_CATERING.getName(), mContext);
                        break;
                    case GIFTS:
                        logScreen(AnalyticsScreenName.LOCATIONS_GIFTS.getName(), mContext);
                        break;
                    case OTHERS:
                        logScreen(AnalyticsScreenName.LOCATIONS_MISCELLANEOUS.getName(), mContext);
                        break;
                    case THUISBEZORGD:
                        logScreen(AnalyticsScreenName.LOCATIONS_DELIVERY.getName(), mContext);
                        break;
                    case THUISAFGEHAALD:
                        logScreen(AnalyticsScreenName.THUIS_AFGEHAALD.getName(), mContext);
                        break;
                    case OFFERS:
                        logScreen(AnalyticsScreenName.LOCATIONS_OFFER.getName(), mContext);
                        break;
                }
            }
        }
    }

    /**
     * Throws ClassCastException if the application context is not a CoreApplication. The screen
     * name is set on the shared tracker itself, so later hits from the same tracker also carry it
     * until it is changed again.
     */
    public static void logScreen(String screenName, Context mContext) {
            CoreApplication application = ((CoreApplication) mContext.getApplicationContext());
            // Track screen view
            Tracker t = application.getTracker(TrackerNameEnum.APP_TRACKER);
            t.setScreenName(screenName);
            // An empty AppViewBuilder is enough here: the hit takes its screen name from the
            // tracker state set just above.
            t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Sends a user-timing hit with these fields: category becomes the timing category, action
     * becomes the timing variable, loadTime becomes the value and time becomes the label. For
     * example, category PARKING, action SESSION and loadTime 1200 send a timing of 1200 under
     * PARKING/SESSION.
     */
    public static void publishTimeInterval(String time, long loadTime, AnalyticsEventCategory category, AnalyticsEventAction action, Context mContext) {

            CoreApplication application = ((CoreApplication) mContext.getApplicationContext());

            Tracker performanceTracker = application.getTracker(TrackerNameEnum.APP_TRACKER);
            performanceTracker.send(new HitBuilders.TimingBuilder()
                    .setCategory(category.getName())
                    .setValue(loadTime)
                    .setVariable(action.getName())
                    .setLabel(time)
                    .build());
    }

    /**
     * Raw-string variant for callers with free-form labels, such as AnalyticsEventLabel.getName()
     * or payment method text. No null checks are done here.
     */
    public static void logEvent(String category, String action, String lablel, Context mContext) {

            CoreApplication application = ((CoreApplication) mContext.getApplicationContext());

            application.getTracker(TrackerNameEnum.APP_TRACKER).send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(lablel)
                    .build());
    }


    /**
     * Sends nothing when values is null. An empty map still sends an event, with an empty label.
     */
    public static void logEvent(AnalyticsEventCategory category, AnalyticsEventAction action, Map<String, String> values, Context mContext) {
        if (values != null) {
            StringBuilder sb = new StringBuilder();
            // Flattens the map into the label as comma-separated key=value pairs, for example
            // {amount=5, method=IDEAL} gives "amount=5,method=IDEAL". Pair order follows the map's
            // iteration order.
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // A comma goes before every pair except the first, so the label never starts or
                // ends with a separator.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(entry.getKey()).append("=").append(entry.getValue());
            }

            CoreApplication application = ((CoreApplication) mContext.getApplicationContext());

            application.getTracker(TrackerNameEnum.APP_TRACKER).send(new HitBuilders.EventBuilder()
                    .setCategory(category.getName())
                    .setAction(action.getName())
                    .setLabel(sb.toString())
                    .build());
        }

    }

    /**
     * Returns the checkout's selected payment method in upper case, or "" if there is no
     * CheckoutManager instance or no method is set. Locale.ROOT keeps the casing independent of
     * the device language, so labels match across users.
     */
    public static String getSelectedPaymentMethod(){
        return (CheckoutManager.getInstance() != null && !TextUtils.isEmpty(CheckoutManager.getInstance().getSelectedPaymentMethod())) ? CheckoutManager.getInstance().getSelectedPaymentMethod().toUpperCase(Locale.ROOT) : "";
    }
}
