package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response;
import com.mividex.core.api.model.GarageParkingLocation;
import com.mividex.core.api.model.GarageParkingResponse;
import com.mividex.core.api.model.ParkingCheckout;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.ParkingSessionResponse;

/**
 * Every call reports through Volley callbacks instead of a return value: the result goes to
 * listener and failures go to errorListener.
 */
public interface ParkingSessionDAO {
	/**
	 * Longitude comes before latitude here and in getParkingPriceByLocation.
	 * ThuisAfgehaaldDAO.searchMeal takes them the other way round.
	 */
	void getParkingPoints(
                          double longitude,
                          double latitude,
                          Response.Listener<ParkingSessionResponse> listener,
                          Response.ErrorListener errorListener,
                          Context context);

    void getGarageParkingLocation(
            String locationId,
            Response.Listener<GarageParkingLocation> listener,
            Response.ErrorListener errorListener,
            Context context);

    void stopParkingSession(
			String id,
			Response.Listener<ParkingSession> listener,
			Response.ErrorListener errorListener,
			Context context);

    void getParkingCurrentSession(
			Response.Listener<ParkingSession> listener,
			Response.ErrorListener errorListener,
			Context context);

	void getParkingPriceByPointId(
			String id,
			String licensePlate,
			Response.Listener<ParkingSession> listener,
			Response.ErrorListener errorListener,
			Context context);

    /**
     * The boxed Double parameters allow null, unlike the primitive doubles of getParkingPoints.
     */
    void getParkingPriceByLocation(
            Double longitude,
            Double latitude,
            String licensePlate,
            Response.Listener<ParkingSession> listener,
            Response.ErrorListener errorListener,
            Context context);
    
    /**
     * The result is a ParkingCheckout, not a ParkingSession like the other session calls.
     */
    void startParking(
			String id, 
			String licensePlate, 
			Response.Listener<ParkingCheckout> listener,
			Response.ErrorListener errorListener, 
			Context context);

    void extendParkingSessionTime(
            String id,
            String extendTime,
            Response.Listener<ParkingSession> listener,
            Response.ErrorListener errorListener,
            Context context);

    /**
     * The id, token and product are passed as plain strings.
     */
    void confirmParkingPayment(
            String id,
            String token,
            String product,
            Response.Listener<ParkingSession> listener,
            Response.ErrorListener errorListener,
            Context context);

    void processGarageParkingTicket(
            final String barcode,
            final String licensePlateNumber,
            final Response.Listener<GarageParkingResponse> listener,
            final Response.ErrorListener errorListener,
            Context context);
}
