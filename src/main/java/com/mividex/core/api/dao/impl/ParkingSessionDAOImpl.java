/*
 * Sends the app's parking and garage calls to the server as asynchronous Volley requests. Each
 * request is a MOJacksonRequest built from baseUrl, a fixed path and optional query values, with
 * headers and an error message from MyOrder's API connection, and is added to the queue from
 * MobHttpVolley.getInstance. Results reach the caller's listeners later, and the method itself
 * returns once the request is queued. The three lookups (points, current session, price) turn a
 * ParkingAreaNotSupportedError into a normal response that carries only the server's message. Any
 * exception thrown while the request is built or queued goes to the error listener at once, on the
 * calling thread.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.ParkingSessionDAO;
import com.mividex.core.api.model.GarageParkingLocation;
import com.mividex.core.api.model.GarageParkingResponse;
import com.mividex.core.api.model.ParkingCheckout;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.ParkingSessionResponse;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOErrorResponse;
import nl.mividex.lib.http.utils.MOJacksonRequest;

/**
 * Holds no state beyond what BaseDAO keeps, and reads only baseUrl from it. Paths are added
 * straight onto baseUrl with no separator, so baseUrl must end in one: "…/api/" plus
 * "parking/session" gives "…/api/parking/session".
 */
public class ParkingSessionDAOImpl extends BaseDAO implements ParkingSessionDAO {

    private static final String TAG = ParkingSessionDAOImpl.class.getSimpleName();

    /**
     * The SQLiteOpenHelper is only passed to BaseDAO. No method in this class reads it.
     */
    public ParkingSessionDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    /**
     * Looks up parking points near a coordinate with a GET to parking/points. The location goes in
     * the query string, not in a request body.
     */
    @Override
    public void getParkingPoints(double latitude, double longitude,
                                 Response.Listener<ParkingSessionResponse> responseListener,
                                 Response.ErrorListener errorListener,
                                 Context mContext) {
        try {
            final Response.Listener<ParkingSessionResponse> responseListener1 = responseListener;
            // The coordinate pair is URL-encoded, so 52.37 and 4.89 become "52.37%2C4.89".
            // URLEncoder.encode declares a checked exception for unknown charsets, and the outer
            // catch handles it.
            MOJacksonRequest<ParkingSessionResponse> sr = new MOJacksonRequest<>(mContext,baseUrl + "parking/points?location=" + URLEncoder.encode(latitude + "," + longitude, "UTF-8"), null, ParkingSessionResponse.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // An unsupported parking area is reported as a normal response carrying the message
                    if (error instanceof MOErrorResponse && "ParkingAreaNotSupportedError".equalsIgnoreCase(((MOErrorResponse) error).getType())) {
                        ParkingSessionResponse parkingSessionResponse = new ParkingSessionResponse();
                        parkingSessionResponse.setMessage(error.getMessage());
                        responseListener1.onResponse(parkingSessionResponse);
                    } else if (errorListener != null) {
                        // Other failures are wrapped again with only their message. The listener
                        // therefore sees a plain VolleyError, without the original subclass or
                        // network response. With no error listener, the failure is dropped.
                        errorListener.onErrorResponse(new VolleyError(error.getMessage()));
                    }
                }
            }, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            // Queuing is the last step. After this line, results arrive only through the
            // listeners.
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(sr);
        } catch (Exception e) {
            // The catch covers building the URL, the headers and the request, and enqueueing it. A
            // failure here is logged and passed to the error listener before the method returns.
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Fetches the user's current parking session with a GET to parking/session, with no
     * parameters. Error handling follows getParkingPoints: an unsupported area yields an empty
     * ParkingSession that holds only the message.
     */
    @Override
    public void getParkingCurrentSession(Response.Listener<ParkingSession> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            final Response.Listener<ParkingSession> responseListener1 = responseListener;
            MOJacksonRequest<ParkingSession> sr = new MOJacksonRequest<>(mContext, baseUrl + "parking/session", null, ParkingSession.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof MOErrorResponse && "ParkingAreaNotSupportedError".equalsIgnoreCase(((MOErrorResponse) error).getType())) {
                        ParkingSession parkingSessionResponse = new ParkingSession();
                        parkingSessionResponse.setMessage(error.getMessage());
                        responseListener1.onResponse(parkingSessionResponse);
                    } else if (errorListener != null) {
                        errorListener.onErrorResponse(new VolleyError(error.getMessage()));
                    }
                }
            }, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(sr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Prices by coordinate only. pointId is passed as null, so getParkingPrice leaves it out of
     * the query.
     */
    @Override
    public void getParkingPriceByLocation(Double latitude, Double longitude, String endTime, Response.Listener<ParkingSession> responseListener, Response.ErrorListener errorListener, Context mContext) {
        getParkingPrice(null, latitude, longitude, endTime, responseListener, errorListener, mContext);
    }

    /**
     * Prices by point only. Both coordinates are null, so getParkingPrice sends no location.
     */
    @Override
    public void getParkingPriceByPointId(String pointId, String endTime, Response.Listener<ParkingSession> responseListener, Response.ErrorListener errorListener, Context mContext) {
        getParkingPrice(pointId, null, null, endTime, responseListener, errorListener, mContext);
    }

    /**
     * Shared pricing request for the two public variants. Only the values that are present go into
     * params. The call is a POST to parking/session, with the values in the URL built by
     * NetworkUtils.getRequstPara and a null body.
     */
    private void getParkingPrice(String pointId, Double latitude, Double longitude, String endTime, Response.Listener<ParkingSession> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<>();
        // A null or empty pointId is left out. For example, pointId "" with endTime "18:00" sends
        // only endTime.
        if (!TextUtils.isEmpty(pointId)) {
            params.put("pointId", pointId);
        }
        // Location is sent only when both coordinates are non-null and non-zero. A zero value
        // leaves it out, so the server gets only pointId and/or endTime.
        if (latitude != null && longitude != null && latitude != 0 && longitude != 0) {
            params.put("location", latitude + "," + longitude);
        }
        if (!TextUtils.isEmpty(endTime)) {
            params.put("endTime", endTime);
        }

        try {
            final Response.Listener<ParkingSession> responseListener1 = responseListener;
            // Returns ParkingSession, like getParkingCurrentSession, but uses POST on the same
            // path. An unsupported area is turned into a message-only ParkingSession, as above.
            MOJacksonRequest<ParkingSession> sr = new MOJacksonRequest<>(mContext, NetworkUtils.getRequstPara(baseUrl + "parking/session", params),
                    null, ParkingSession.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error instanceof MOErrorResponse && "ParkingAreaNotSupportedError".equalsIgnoreCase(((MOErrorResponse) error).getType())) {
                        ParkingSession parkingSession = new ParkingSession();
                        parkingSession.setMessage(error.getMessage());
                        responseListener1.onResponse(parkingSession);
                    } else if (errorListener != null) {
                        errorListener.onErrorResponse(new VolleyError(error.getMessage()));
                    }
                }
            }, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(sr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }

    }

    /**
     * Confirms payment for an existing session. licensePlate and paymentData are sent only when
     * they are non-empty.
     */
    @Override
    public void confirmParkingPayment(String parkingSessionId, String licensePlate, String paymentData, Response.Listener<ParkingSession> responseListener, Response.ErrorListener errorListener, Context mContext) {

        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(licensePlate)) {
            params.put("licensePlate", licensePlate);
        }
        if (!TextUtils.isEmpty(paymentData)) {
            params.put("paymentData", paymentData);
        }

        try {

            // A PUT to parking/session/{id}/confirm, with the id placed in the path as given. The
            // caller's listeners are passed straight to the request, so no error is mapped or
            // wrapped here.
            MOJacksonRequest<ParkingSession> sr = new MOJacksonRequest<>(mContext, NetworkUtils.getRequstPara(baseUrl + "parking/session/" + parkingSessionId + "/confirm", params),
                    null, ParkingSession.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.PUT);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(sr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }

    }

    /**
     * Moves the end time of a session with a PUT to parking/{id}/extend. Unlike confirm, this path
     * has no "session" segment. An empty endTime sends no parameter at all.
     */
    @Override
    public void extendParkingSessionTime(String parkingSessionId, String endTime, Response.Listener<ParkingSession> responseListener, Response.ErrorListener errorListener, Context mContext) {

        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(endTime)) {
            params.put("endTime", endTime);
        }

        try {

            MOJacksonRequest<ParkingSession> sr = new MOJacksonRequest<>(mContext, NetworkUtils.getRequstPara(baseUrl + "parking/" + parkingSessionId + "/extend", params),
                    null, ParkingSession.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.PUT);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(sr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }

    }

    /**
     * Ends a session with a PUT to parking/{id}/stop, with no query values. The listeners are
     * passed to the request unchanged.
     */
    @Override
    public void stopParkingSession(String parkingSessionId, Response.Listener<ParkingSession> responseListener, Response.ErrorListener errorListener, Context mContext) {


        try {

            MOJacksonRequest<ParkingSession> sr = new MOJacksonRequest<>(mContext, baseUrl + "parking/" + parkingSessionId + "/stop", null, ParkingSession.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.PUT);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(sr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Checks out a session with a PUT to parking/{id}/checkout and returns a ParkingCheckout
     * rather than a ParkingSession. licensePlate is added only when it is non-empty.
     */
    @Override
    public void startParking(String parkingSessionId, String licensePlate, Response.Listener<ParkingCheckout> responseListener, Response.ErrorListener errorListener, Context mContext) {

        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(licensePlate)) {
            params.put("licensePlate", licensePlate);
        }

        try {

            MOJacksonRequest<ParkingCheckout> sr = new MOJacksonRequest<>(mContext, NetworkUtils.getRequstPara(baseUrl + "parking/" + parkingSessionId + "/checkout", params),
                    null, ParkingCheckout.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.PUT);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(sr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Sends a scanned garage ticket with a GET to garage/processTicket and gets back a
     * GarageParkingResponse.
     */
    @Override
    public void processGarageParkingTicket(String locationId, String barcode, Response.Listener<GarageParkingResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<>();
        // Unlike the other methods, locationId and barcode are always put in the map, even when
        // they are null or empty.
        params.put("locationId", locationId);
        params.put("barcode", barcode);

        try {

            MOJacksonRequest<GarageParkingResponse> sr = new MOJacksonRequest<>(mContext, NetworkUtils.getRequstPara(baseUrl + "garage/processTicket", params), null, GarageParkingResponse.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(sr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Lists garage locations with a GET to garage/locations. The location filter is sent only when
     * it is non-empty, so an empty value requests the list without one.
     */
    @Override
    public void getGarageParkingLocation(String location, Response.Listener<GarageParkingLocation> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(location)) {
            params.put("location", location);
        }

        try {

            MOJacksonRequest<GarageParkingLocation> sr = new MOJacksonRequest<>(mContext, NetworkUtils.getRequstPara(baseUrl + "garage/locations", params), null, GarageParkingLocation.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(sr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }
}
