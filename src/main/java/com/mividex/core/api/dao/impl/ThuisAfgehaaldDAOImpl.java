/*
 * Builds and queues asynchronous HTTP requests under the "thuisafgehaald/" path of baseUrl for
 * meal listing and search, meal and cook details, following and unfollowing cooks, login and
 * ordering meals. Each method creates a MOJacksonRequest that takes its headers and error message
 * from the shared MyOrder API connection, then adds it to the MobHttpVolley queue. Where a method
 * takes query values, it first collects them into a map that NetworkUtils.getRequstPara joins with
 * the URL. Results reach the caller only through the listeners passed in, and nothing is written
 * to the local database here.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.ThuisAfgehaaldDAO;
import com.mividex.core.api.model.Meal;
import com.mividex.core.api.model.MealCook;
import com.mividex.core.api.model.MealOrder;
import com.mividex.core.api.model.MealResponse;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

/**
 * Data Access Object for Thuis afgehaald API calls
 */

public class ThuisAfgehaaldDAOImpl extends BaseDAO implements ThuisAfgehaaldDAO {

    private static final String TAG = ThuisAfgehaaldDAOImpl.class.getSimpleName();

    public ThuisAfgehaaldDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    /**
     * Fetches meals with a GET on thuisafgehaald/meals and decodes the body into a MealResponse;
     * no request body is sent, since the third constructor argument is null.
     */
    @Override
    public void getMeals(String pageNumber, final Response.Listener<MealResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        // A null or empty pageNumber leaves the map empty, so the request goes out with no page
        // parameter at all rather than an empty one.
        if (!TextUtils.isEmpty(pageNumber))
            params.put("page", pageNumber);
        // Only failures while building or queueing the request land in this catch. They are logged
        // and passed to errorListener as a VolleyError on the calling thread, before the method
        // returns. Network and parse errors arrive later through the errorListener handed to the
        // request itself.
        try {
            MOJacksonRequest<MealResponse> request = new MOJacksonRequest<MealResponse>(
                    mContext, NetworkUtils.getRequstPara(baseUrl + "thuisafgehaald/meals", params), null,
                    MealResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<MealResponse>() {
                        // Wrapping the caller's listener lets responseListener be null: the
                        // response is then simply dropped, while errors still go to errorListener.
                        @Override
                        public void onResponse(MealResponse response) {
                            if (responseListener != null)
                                responseListener.onResponse(response);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            // Queueing is the last step, so a request that failed to build never reaches the
            // network and is reported only through the catch below.
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Uses the same endpoint and response type as getMeals, adding optional filter and location
     * parameters; any mix of page, filter and location may be present.
     */
    @Override
    public void searchMeal(double latitude, double longitude, String pageNumber, String filter, final Response.Listener<MealResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(pageNumber))
            params.put("page", pageNumber);

        // The null check and TextUtils.isEmpty together mean both null and "" leave out the
        // filter.
        if (filter != null && !TextUtils.isEmpty(filter))
            params.put("filter", filter);

        // Location is sent only when both coordinates are non-zero. For example, latitude 52.37
        // and longitude 4.89 give "52.37,4.89", while latitude 52.37 with longitude 0.0 sends no
        // location. A real position exactly on the equator or the prime meridian is therefore
        // never sent.
        if (latitude != 0 && longitude != 0)
            params.put("location", latitude + "," + longitude);

        try {
            MOJacksonRequest<MealResponse> request = new MOJacksonRequest<MealResponse>(
                    mContext, NetworkUtils.getRequstPara(baseUrl + "thuisafgehaald/meals", params), null,
                    MealResponse.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<MealResponse>() {
                        @Override
                        public void onResponse(MealResponse response) {
                            if (responseListener != null)
                                responseListener.onResponse(response);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }

    }

    /**
     * Fetches one Meal with a GET on thuisafgehaald/meal/{mealId}. mealId is inserted into the
     * path without encoding, so it must already be valid in a URL path. A null id is turned into
     * the text "null".
     */
    @Override
    public void getMealDetail(String mealId, final Response.Listener<Meal> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            MOJacksonRequest<Meal> request = new MOJacksonRequest<Meal>(
                    mContext, baseUrl + "thuisafgehaald/meal/" + mealId, null,
                    Meal.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Meal>() {
                        @Override
                        public void onResponse(Meal response) {
                            if (responseListener != null)
                                responseListener.onResponse(response);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }

    }

    /**
     * Follows a cook with a PUT on thuisafgehaald/cook/{cookId}/follow and passes the returned
     * MealCook to the listener.
     */
    @Override
    public void followCook(String cookId, final Response.Listener<MealCook> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {

            MOJacksonRequest<MealCook> request = new MOJacksonRequest<MealCook>(
                    mContext, baseUrl + "thuisafgehaald/cook/" + cookId + "/follow", null,
                    MealCook.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<MealCook>() {
                        @Override
                        public void onResponse(MealCook response) {
                            if (responseListener != null)
                                responseListener.onResponse(response);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.PUT);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }

    }

    /**
     * Targets the same URL as followCook but uses DELETE, so the HTTP method alone decides between
     * following and unfollowing.
     */
    @Override
    public void unFollowCook(String cookId, final Response.Listener<MealCook> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            MOJacksonRequest<MealCook> request = new MOJacksonRequest<MealCook>(
                    mContext, baseUrl + "thuisafgehaald/cook/" + cookId + "/follow", null,
                    MealCook.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<MealCook>() {
                        @Override
                        public void onResponse(MealCook response) {
                            if (responseListener != null)
                                responseListener.onResponse(response);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.DELETE);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }

    }

    /**
     * Sends a GET to thuisafgehaald/login with the credentials in the params map. The response is
     * handed on as a plain Object.
     */
    @Override
    public void login(String email, String password, final Response.Listener<Object> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        // Credentials are added only when both email and password are non-null. If either is null,
        // the request still goes out, just with no username or password.
        if (email != null && password != null) {
            params.put("username", email);
            params.put("password", password);
        }
        try {
            // Unlike the other calls, the class argument here is null, so the response is not tied
            // to a model class and is passed on to responseListener untyped.
            MOJacksonRequest<Object> request = new MOJacksonRequest<Object>(
                    mContext, NetworkUtils.getRequstPara(baseUrl + "thuisafgehaald/login", params), null,
                    null, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response) {
                            if (responseListener != null)
                                responseListener.onResponse(response);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }

    }

    @Override
    public void getCookDetails(String cookId, final Response.Listener<MealCook> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            MOJacksonRequest<MealCook> request = new MOJacksonRequest<MealCook>(
                    mContext, baseUrl + "thuisafgehaald/cook/" + cookId, null,
                    MealCook.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<MealCook>() {
                        @Override
                        public void onResponse(MealCook response) {
                            if (responseListener != null)
                                responseListener.onResponse(response);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }

    }

    /**
     * Orders a meal for pickup with a PUT on thuisafgehaald/meal/{mealId}/pickup and passes the
     * resulting MealOrder to the listener.
     */
    @Override
    public void orderMeal(String mealId, int qty, final Response.Listener<MealOrder> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        // The quantity is always sent, converted to text, for example qty 3 becomes "3". Zero or
        // negative values are not checked here and go out unchanged.
        params.put("quantity", "" + qty);
        try {
            MOJacksonRequest<MealOrder> request = new MOJacksonRequest<MealOrder>(
                    mContext, NetworkUtils.getRequstPara(baseUrl + "thuisafgehaald/meal/" + mealId + "/pickup", params), null,
                    MealOrder.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<MealOrder>() {
                        @Override
                        public void onResponse(MealOrder response) {
                            if (responseListener != null)
                                responseListener.onResponse(response);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.PUT);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Like orderMeal, but targets the /request endpoint and may carry a requested pickup date.
     */
    @Override
    public void orderMealOnRequest(String mealId, int quantity, String pickupDate, final Response.Listener<MealOrder> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("quantity", "" + quantity);
        // pickupDate is passed through exactly as given. A null or empty value leaves out the
        // parameter, so only the quantity is sent.
        if (!TextUtils.isEmpty(pickupDate))
            params.put("pickupDate", pickupDate);
        try {
            MOJacksonRequest<MealOrder> request = new MOJacksonRequest<MealOrder>(
                    mContext, NetworkUtils.getRequstPara(baseUrl + "thuisafgehaald/meal/" + mealId + "/request", params), null,
                    MealOrder.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<MealOrder>() {
                        @Override
                        public void onResponse(MealOrder response) {
                            if (responseListener != null)
                                responseListener.onResponse(response);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.PUT);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

}
