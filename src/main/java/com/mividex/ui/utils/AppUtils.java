/*
 * Static helpers shared across screens. Some persist login data, keep the app-rating counters,
 * register the push token, make URLs valid, log in anonymously, collect movie show times and fetch
 * the user. The rating counters sit in static fields mirrored from the app-data preferences:
 * appRateViewer loads them, and the synchronized setters write the preference first and the field
 * second. showRateAppNotification reads only the fields. If appRateViewer has not run, all three
 * fields are still 0, 0 and false, so 0 < 0 is false and it returns true outside tests. Network
 * helpers report failures through MyOrderStateChangeManager.
 */
package com.mividex.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Movie;
import com.mividex.core.api.model.MovieShow;
import com.mividex.core.api.model.User;
import com.mividex.core.api.utils.Log;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.profile.utils.ProfileUtils;
import com.mividex.ui.common.Installation;
import com.mividex.ui.model.FilterDateObj;
import com.mividex.ui.model.FilterTimeObj;

import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.model.MOSession;

public final class AppUtils {
    /**
     * Number of orderPlaced
     */
    private static int placedOrderCount;
    /**
     * maximum placed order count for rate notification from preference
     */
    private static int maxPlacedOrderCountForNotification;
    /**
     * when set, the rate notification stays hidden
     */
    private static boolean hideRateAppNotification;

    /**
     * private constructor
     */
    private AppUtils() {

    }

    /**
     * Stores the session's user name and last-login time as a UTC string in the user preferences;
     * for a null session it stores an empty name and a null timestamp. It then clears the merchant
     * preferences but keeps the parking flag.
     */
    public static void refreshLoginData(MOSession session, Context mContext) {


        SharedPreferences.Editor editor =
               MOSettingManager.getInstance( mContext).getUserSharedPreference().edit();
        // With a null session, putString with null removes the timestamp key from
        // SharedPreferences.
        if (null != session) {
            editor.putString("user_name", !TextUtils.isEmpty(session.getUserName()) ?
                    session.getUserName() : "");
            editor.putString("timeStamp",ProfileUtils.getDateUTC(session.getLastLoggedIn()));
        } else {
            editor.putString("user_name", "");
            editor.putString("timeStamp",null);
        }
        // commit writes synchronously, so the login data is on disk before the merchant
        // preferences are changed.
        editor.commit();
        SharedPreferences merchantPreferences =
                mContext.getSharedPreferences("myorder_merchant_pref", Context.MODE_PRIVATE);
        // Read before the clear so that it survives. If it was stored as false, false is written
        // back; if it was never stored, true is written.
        Boolean show = merchantPreferences.getBoolean(MerchantType.MerchantTypeEnum.PARKING
                .getName(), true);
        // The clear and the re-insert are two separate commits, so for a moment the parking flag
        // is missing from the file.
        merchantPreferences.edit().clear().commit();
        merchantPreferences.edit().putBoolean(MerchantType.MerchantTypeEnum.PARKING.getName(), show).commit();
    }

    /**
     * Read the app rating counters from the preferences
     */
    public static void appRateViewer() {


        // App data preference
        final SharedPreferences appDataPref = MOSettingManager.getInstance(MyOrderApplication.getAppContext()).
                getAppDataPreference();

        // Placed order count preference
        placedOrderCount = appDataPref.getInt(AppConstant.PREF_ORDER_COUNT, 0);
        // Max placed order count for notification
        maxPlacedOrderCountForNotification = appDataPref.getInt(
                AppConstant.PREF_MAX_ORDER_COUNT_FOR_NOTIFICATION, 5);
        // If set true, never again show the notification
        hideRateAppNotification = appDataPref.getBoolean(
                AppConstant.PREF_HIDE_RATE_NOTIFICATION, false);
    }

    /**
     * Flag for showing the app rating notification
     *
     * @return Flag for rating  notification
     */
    public static synchronized boolean showRateAppNotification() {
        // Returns false in tests, when the user chose to hide the prompt, or while the count is
        // below the threshold. For example, 4 orders with a threshold of 5 gives false, and 5
        // orders gives true.
        boolean notification = true;
        if (CoreUtils.isRunningTest() || hideRateAppNotification ||
                placedOrderCount < maxPlacedOrderCountForNotification) {
            notification = false;
        }

        return notification;
    }

    /**
     * Sets the placed order count after which the app rating notification is shown.
     *
     * @param count order count threshold
     */
    public static synchronized void setMaxPlacedOrderCountForNotification(int count) {
        // Save max order count to application preference
        MOSettingManager.getInstance( MyOrderApplication.getAppContext()).
            getAppDataPreference().edit().putInt(AppConstant.
                PREF_MAX_ORDER_COUNT_FOR_NOTIFICATION, count).commit();
        // Set after the preference commit, so the cached field matches the stored value once the
        // method returns.
        maxPlacedOrderCountForNotification = count;
    }

    /**
     * Stores whether the app rating notification stays hidden.
     *
     * @param hide true to hide the notification
     */
    public static synchronized void setHideRateAppNotification(boolean hide) {
        // Save hide notification flag to application preference
        MOSettingManager.getInstance( MyOrderApplication.getAppContext()).
                getAppDataPreference().edit().putBoolean(AppConstant.PREF_HIDE_RATE_NOTIFICATION, hide).
                commit();

        // Setting this to true makes showRateAppNotification return false whatever the order
        // count.
        hideRateAppNotification = hide;
    }

    /**
     * @param count is also used for rating dialog
     */
    public static synchronized void setPlacedOrderCount(int count) {
        // Persisted first so the count survives restarts; appRateViewer reloads it from this key.
        MOSettingManager.getInstance( MyOrderApplication.getAppContext()).
                getAppDataPreference().edit().putInt(AppConstant.PREF_ORDER_COUNT, count).commit();
        // Update the global variable too
        placedOrderCount = count;
    }

    /**
     * Returns the cached field, which is current only after appRateViewer or setPlacedOrderCount
     * has run in this process.
     */
    public static synchronized int getPlacedOrderCount() {
        return placedOrderCount;
    }

    /**
     * apply font on every text in parent view
     *
     * @param mViewRoot view root refers to parent view
     * @param fontToSet font for text
     */
    public static void applyFonts(View mViewRoot, Typeface fontToSet) {
        // Walks the tree depth-first and sets the typeface on each TextView it reaches. Each
        // recursive call has its own try, so an exception in one child is swallowed there and its
        // siblings are still processed.
        try {

            if (mViewRoot instanceof ViewGroup) {

                ViewGroup vg = (ViewGroup) mViewRoot;

                for (int i = 0; i < vg.getChildCount(); i++) {

                    View child = vg.getChildAt(i);
                    applyFonts(child, fontToSet);
                }

            } else if (mViewRoot instanceof TextView) {

                ((TextView) mViewRoot).setTypeface(fontToSet);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Sends the token together with this installation's id, a fixed app name and the type "GCM".
     * On success it stores the token and sets the done flag to true; on failure it only sets the
     * flag to false.
     */
    public static void registerDeviceKey(final String key) {
        ApiManager.getInstance().getNotificationDAO().registerDevice("MyOrder",
                Installation.id(MyOrderApplication.getAppContext()), key, "GCM",
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        SharedPreferences.Editor edit =
                                MOSettingManager.getInstance(MyOrderApplication.getAppContext()).
                                        getUserSharedPreference().edit();
                        edit.putString(AppConstant.DEVICE_TOKEN_KEY, key);
                        edit.putBoolean(AppConstant.PUSH_NOTIFICATION_REGISTRATION_DONE, true);
                        edit.commit();

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SharedPreferences.Editor edit =
                                MOSettingManager.getInstance(MyOrderApplication.getAppContext()).
                                        getUserSharedPreference().edit();
                        edit.putBoolean(AppConstant.PUSH_NOTIFICATION_REGISTRATION_DONE, false);
                        edit.commit();

                    }
                }, MyOrderApplication.getAppContext());
    }

    /**
     * handle the url if that url contains white space
     *
     * @param imgURL incoming url to check for space
     * @return the encoded url, or null if the input is empty or invalid
     */
    public static String removeWhiteSpace(String imgURL) {
        String mUrl = null;
        if (!TextUtils.isEmpty(imgURL)) {
            try {
                URL url = new URL(imgURL);
                URI uri = new URI(url.getProtocol(), url.getUserInfo(),
                        url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                mUrl = uri.toURL().toString();
            } catch (Exception ex) {
                Log.e(AppUtils.class.getName(), ex.getMessage());
            }
        }
        return mUrl;
    }

    /**
     * perform Anonymous login
     */
    public static void performAnonymousLogin() {

        // Logs in with null credentials. On success it stores the session through refreshLoginData
        // and then loads the shopping cart; on error it shows the message.
        MyOrder.getInstance().login(null, null,
                new Response.Listener<MOSession>() {
                    @Override
                    public void onResponse(MOSession moSession) {

                        refreshLoginData(moSession, MyOrderApplication.getAppContext());
                        BasketUtils.getShoppingCart(MyOrderApplication.getAppContext());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        MyOrderStateChangeManager.getInstance().showCustomMessage
                                (error.getMessage(), MONotification.NotificationType.ERROR);
                    }
                }, MyOrderApplication.getAppContext());
        // Runs right after the login request is queued, without waiting for its outcome.
        ParkingUtils.dismissNotification(MyOrderApplication.getAppContext());
    }


    /**
     * Method to get the next nearest time
     * @return FilterTimeList
     */
    public static Set<FilterTimeObj> getNearestFilterTime(Movie movie, FilterTimeObj selectedTime,
                                                        FilterDateObj selectedDate) {
        // Returns times sorted by minutes from the shows on the selected date (compared ignoring
        // case, or all dates when null). Only times at or after the selected time are kept, or all
        // times when it is null. Because the comparator returns 0 for equal minutes, the TreeSet
        // drops duplicates: shows at 1110, 1140, 1275 and 1275 minutes with a selected time of
        // 1140 give {1140, 1275}.
        Set<FilterTimeObj> time = new TreeSet<>(new FilterTimeComparator());
        if (movie.getMovieShows() != null) {
            for (MovieShow movieShow : movie.getMovieShows()) {

                if (selectedDate == null || selectedDate.getDateString().
                        equalsIgnoreCase(movieShow.getShowDate())) {

                    if (movieShow.getShowTimes() != null) {

                        for (String t : movieShow.getShowTimes()) {
                            FilterTimeObj mTimeObj = new FilterTimeObj(t);
                            if (selectedTime == null ||
                                    selectedTime.getTimeInMin() <= mTimeObj.getTimeInMin()) {
                                time.add(mTimeObj);
                            }
                        }
                    }
                }
            }
        }

        return time;
    }

    /**
     *   Get  User
     */
    public static void getUser() {
        // On success it passes the user to the state manager with the flag true; on error it shows
        // the error message.
        ApiManager.getInstance()
                .getAuthDAO()
                .getUserDetails(
                        new Response.Listener<User>() {
                            @Override
                            public void onResponse(User response) {
                                MyOrderStateChangeManager.getInstance().updateUser(response, true);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                MyOrderStateChangeManager.getInstance().showCustomMessage
                                        (error.getMessage(), MONotification.NotificationType.ERROR);
                            }
                        }, MyOrderApplication.getAppContext());
    }


    /**
     * Orders by minutes, ascending, and puts null entries after all non-null ones; it is
     * Serializable so a TreeSet using it can be serialized.
     */
    private static class FilterTimeComparator implements Comparator<FilterTimeObj>, Serializable {
        public FilterTimeComparator() {
            super();
        }

        @Override
        public int compare(FilterTimeObj lhs, FilterTimeObj rhs) {
            if (lhs == null) {
                return rhs == null ? 0 : 1;
            } else {
                if (rhs == null) {
                    return -1;
                }
                else if (lhs.getTimeInMin() < rhs.getTimeInMin()) {
                    return -1;
                } else {
                    return lhs.getTimeInMin() > rhs.getTimeInMin() ? 1 : 0;
                }
            }
        }
    }
}
