/*
 * Fetches movie data over HTTP on a shared Volley queue and, when the caller's position is known,
 * orders the results by distance to merchants. getMovieList keeps the received list in a field
 * that getLoadedMovies returns. It sets each movie's nearest merchant distance, sorts, calls the
 * listener and sends a local broadcast. getMovieByName and getMovieById build a Movie from a list
 * of categories; getMovieById first loads one category by id and then fetches the list by that
 * category's name. Distances come from "lat,lon" strings split at the last comma and are returned
 * in kilometres.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.MovieDAO;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.Movie;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonListRequest;
import nl.mividex.lib.http.utils.MOJacksonRequest;

/**
 * Implementation of {@link MovieDAO}
 *
 */
public class MovieDAOImpl extends BaseDAO implements MovieDAO {

    private final String TAG = MovieDAOImpl.class.getName();
    /**
     * Last list delivered by getMovieList; null until the first response arrives, and replaced
     * rather than merged by each later one. The listener receives this same list object, so the
     * in-place sorting below is seen by both.
     */
    private List<Movie> movies;

    public MovieDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    @Override
    public List<Movie> getLoadedMovies() {
        // Returns the shared field itself, not a copy, so a later getMovieList response can
        // re-sort or replace what callers see.
        return movies;
    }

    /**
     * Sends a GET to baseUrl + "movie/list" and returns as soon as the request is queued; the body
     * is read as ArrayList<Movie> through the TypeReference passed at the end.
     */
    @Override
    public void getMovieList(final double currentLatitude, final double currentLongitude, final Response.Listener<List<Movie>> responseListener,
                             Response.ErrorListener errorResponse, final Context mContext) {

        try {
            MOJacksonListRequest<List> request = new MOJacksonListRequest<List>(
                    mContext,
                    baseUrl + "movie/list",
                    null,
                    List.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<List>() {
                        @Override
                        public void onResponse(List response) {
                            // Stored before sorting; because Collections.sort works in place,
                            // getLoadedMovies also returns the sorted order once this callback
                            // finishes.
                            movies = response;

                            // Distances and sorting apply only when both coordinates are non-zero
                            // and the list is non-empty. Otherwise the list keeps the
                            // order it arrived in.
                            if (currentLatitude != 0.0 && currentLongitude != 0.0 && (movies != null && movies.size() > 0)) {
                                for (Movie m : movies) {
                                    if (m.getMerchants() != null) {
                                        // The movie's distance becomes its nearest merchant in km.
                                        // For merchants at 2.5 and 1.2 km it is 1.2. It is 0 when
                                        // no merchant has a location with a comma, which puts such
                                        // a movie ahead of all others in the sort below.
                                        m.setDistance(getClosetMerchant(m.getMerchants(), currentLatitude, currentLongitude));
                                        // Orders the movie's merchants nearest first using the
                                        // distances getClosetMerchant has just written; merchants
                                        // it skipped were given no distance here.
                                        Collections.sort(m.getMerchants(), new Comparator<Merchant>() {

                                            public int compare(Merchant lhs, Merchant rhs) {
                                                return (lhs.getDistance() < rhs.getDistance() ? -1 :
                                                        (lhs.getDistance() > rhs.getDistance() ? +1 : 0));
                                            }
                                        });
                                    }
                                }

                                // Movies are sorted ascending by distance. Ties, such as two
                                // movies both at 0, fall back to name order, so the result does
                                // not depend on arrival order.
                                Collections.sort(movies, new Comparator<Movie>() {

                                    public int compare(Movie lhs, Movie rhs) {
                                        int i = (lhs.getDistance() < rhs.getDistance() ? -1 :
                                                (lhs.getDistance() > rhs.getDistance() ? +1 : 0));
                                        if (i == 0) return lhs.getName().compareTo(rhs.getName());
                                        return i;
                                    }
                                });
                            }

                            // The listener is optional; the list is still stored and the broadcast
                            // still sent without it.
                            if (responseListener != null) {
                                responseListener.onResponse(movies);
                            }

                            // Sent after the listener runs and only on success, so receivers
                            // registered with LocalBroadcastManager for this action can read
                            // getLoadedMovies and see the sorted list.
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("MoviesUpdatedNotification"));
                        }
                    },
                    errorResponse,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.GET, new TypeReference<ArrayList<Movie>>() {
            });

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            // A failure while building or queuing the request reaches the caller through the same
            // error listener as a network error, wrapped in a VolleyError that carries the
            // exception's message.
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Sends a GET to "movie/all", filtered by name when one is given, and delivers a new Movie
     * that carries that name and the returned categories, sorted by compareCategory.
     */
    @Override
    public void getMovieByName(final String movieName, final double currentLatitude, final double currentLongitude,
                               final Response.Listener<Object> responseListener,
                               Response.ErrorListener errorResponse, final Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        // With a null or empty name, no filter parameter is added, and the delivered Movie carries
        // that same null or empty name.
        if (!TextUtils.isEmpty(movieName)) {
            params.put("name", movieName);
        }

        try {
            final MOJacksonListRequest<Object> request = new MOJacksonListRequest<Object>(
                    mContext,
                    NetworkUtils.getRequstPara(baseUrl + "movie/all", params),
                    null,
                    Object.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response) {

                            // An unchecked cast; it depends on the TypeReference below having made
                            // the response's elements Category objects.
                            List<Category> categories = (List<Category>) response;
                            final Movie movie = new Movie();

                            // Sorts in place before the list is attached, so the Movie gets the
                            // ordered categories.
                            compareCategory(categories, currentLatitude, currentLongitude);

                            movie.setName(movieName);
                            movie.setCategories(categories);

                            if (responseListener != null) {
                                responseListener.onResponse(movie);
                            }
                        }
                    },
                    errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.GET, new TypeReference<ArrayList<Category>>() {
            });

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Works in two steps. It fetches one Category by id and wraps it in a Movie. If that Movie has
     * a name, it then fetches the categories for that name, as getMovieByName does, before calling
     * the listener.
     */
    @Override
    public void getMovieById(final String id, final double currentLatitude, final double currentLongitude,
                             final Response.Listener<Object> responseListener, Response.ErrorListener errorResponse,
                             final Context mContext) {
        try {
            final MOJacksonRequest<Category> request = new MOJacksonRequest<Category>(
                    mContext,
                    baseUrl + "movie/" + id,
                    null,
                    Category.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Category>() {
                        @Override
                        public void onResponse(Category result) {
                            final Movie movie = new Movie(result);
                            // Without a name the second request is skipped, and the Movie built
                            // from the first response alone is delivered.
                            if (!TextUtils.isEmpty(movie.getName())) {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("name", movie.getName());

                                // A failure while building the second request goes to the same
                                // error listener, and the success listener is then never called
                                // for this lookup.
                                try {
                                    MOJacksonListRequest<Object> request = new MOJacksonListRequest<Object>(
                                            mContext,
                                            NetworkUtils.getRequstPara(baseUrl + "movie/all", params),
                                            null,
                                            Object.class,
                                            MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                                            new Response.Listener<Object>() {
                                                @Override
                                                public void onResponse(Object response) {

                                                    List<Category> categories = (List<Category>) response;
                                                    // Same distance sort as getMovieByName, applied
                                                    // before the list is attached to the Movie from the
                                                    // first response.
                                                    compareCategory(categories, currentLatitude, currentLongitude);

                                                    movie.setCategories(categories);

                                                    if (responseListener != null) {
                                                        responseListener.onResponse(movie);
                                                    }
                                                }
                                            },
                                            errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                                            Request.Method.GET, new TypeReference<ArrayList<Category>>() {
                                    });

                                    MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                    if (errorResponse != null) {
                                        errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
                                    }
                                }
                            } else if (responseListener != null) {
                                responseListener.onResponse(movie);
                            }
                        }
                    },
                    errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.GET);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Sets each category's merchant distance and sorts the list in place. It uses the same
     * non-zero coordinate rule as getMovieList.
     */
    private void compareCategory(List<Category> categories, final double currentLatitude, final double currentLongitude) {
        if (currentLatitude != 0.0 && currentLongitude != 0.0 && (categories != null && categories.size() > 0)) {
            for (Category m : categories) {
                // A category without its own merchant borrows the merchant of its first
                // subcategory. This change stays on the category after the call, and it lets the
                // category get a distance and sort among the located ones.
                if (m.getMerchant() == null && m.getSubcategories() != null && m.getSubcategories().size() > 0) {
                    m.setMerchant(m.getSubcategories().get(0).getMerchant());
                }

                // Only a non-empty location is required here, with no comma check as in
                // getClosetMerchant. A location "52.37" with no comma is returned whole by both
                // getLat and getLon, so it is read as 52.37, 52.37.
                if (m.getMerchant() != null && m.getMerchant().getAddress() != null &&
                        !TextUtils.isEmpty(m.getMerchant().getAddress().getLocation())) {
                    m.getMerchant().setDistance(getDistance(currentLatitude, currentLongitude,
                            Double.valueOf(getLat(m.getMerchant().getAddress().getLocation())),
                            Double.valueOf(getLon(m.getMerchant().getAddress().getLocation()))));
                }
            }

            // Categories whose merchant is still null sort after those with a merchant.
            Collections.sort(categories, new CategoryComparator());
        }
    }

    /**
     * Location.distanceTo gives metres, and the factor 0.001 turns them into kilometres: 1500 m
     * becomes 1.5. The provider names are only labels. lat1 and lon2 are the coordinates of the
     * second point.
     */
    public static float getDistance(double currentLatitude, double currentLongitude, double lat1, double lon2) {
        Location locationA = new Location("locationA");
        Location locationB = new Location("locationB");

        locationA.setLatitude(currentLatitude);
        locationA.setLongitude(currentLongitude);

        locationB.setLatitude(lat1);
        locationB.setLongitude(lon2);

        float distance = locationA.distanceTo(locationB);

        distance = (float) (distance * 0.001);

        return distance;
    }

    /**
     * Writes a distance onto each merchant whose location contains a comma and returns the
     * smallest one. For 4.2, a merchant with no location, and 1.7, it returns 1.7. The result is 0
     * when merchants is null or none qualify.
     */
    public float getClosetMerchant(List<Merchant> merchants, final double currentLatitude, final double currentLongitude) {
        float distance = 0;
        if (merchants != null) {
            for (Merchant m : merchants) {
                if (m.getAddress() != null && !TextUtils.isEmpty(m.getAddress().getLocation()) && m.getAddress().getLocation().contains(",")) {
                    float tempDistance = getDistance(currentLatitude, currentLongitude,
                            Double.valueOf(getLat(m.getAddress().getLocation())),
                            Double.valueOf(getLon(m.getAddress().getLocation())));

                    m.setDistance(tempDistance);

                    // 0 stands for "no minimum yet", so the first qualifying merchant sets the
                    // starting value.
                    if (distance == 0) {
                        distance = tempDistance;
                    } else if (tempDistance < distance) {
                        distance = tempDistance;
                    }
                }
            }
        }

        return distance;
    }

    /**
     * The text before the last comma: "52.37,4.89" gives "52.37". A null or empty location gives
     * null.
     */
    public static String getLat(String location) {
        return !TextUtils.isEmpty(location) ? beforeCommaString(location) : null;
    }

    /**
     * The text after the last comma: "52.37,4.89" gives "4.89". A null or empty location gives
     * null.
     */
    public static String getLon(String location) {
        return !TextUtils.isEmpty(location) ? afterCommaString(location) : null;
    }


    public static String beforeCommaString(String address) {
        if (TextUtils.isEmpty(address))
            return null;

        // Splits at the last comma, so "1,2,3" gives "1,2" here and "3" in afterCommaString.
        int index = address.lastIndexOf(",");
        // If there is no comma, or the comma is the first or last character, the string is
        // returned unchanged: ",4.89" and "52.37," both come back whole.
        if (index > 0 && index != (address.length() - 1)) {
            address = address.substring(0, index);
        }

        return address;
    }

    public static String afterCommaString(String address) {
        if (TextUtils.isEmpty(address))
            return null;

        int index = address.lastIndexOf(",");
        if (index > 0 && index != (address.length() - 1)) {
            address = address.substring(index + 1, address.length());
        }

        return address;
    }

    /**
     * Orders categories by merchant distance, nearest first. Categories without a merchant come
     * last and count as equal to each other.
     */
    protected final class CategoryComparator implements Comparator<Category> {

        public int compare(Category lhs, Category rhs) {
            int i = 0;
            if (lhs.getMerchant() != null && rhs.getMerchant() != null) {
                i = (lhs.getMerchant().getDistance() < rhs.getMerchant().getDistance() ? -1 :
                        (lhs.getMerchant().getDistance() > rhs.getMerchant().getDistance() ? +1 : 0));
            } else if (lhs.getMerchant() != null) {
                i = -1;
            } else if (rhs.getMerchant() != null) {
                i = +1;
            }

            // Returns 0 when neither category has a merchant; Collections.sort is stable, so such
            // categories keep their relative order at the end.
            return i;
        }
    }
}
