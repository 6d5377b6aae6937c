/*
 * Declares the parking operations as callback calls. Each method returns void and hands its result
 * to the Volley Response.Listener as a typed model, or a failure to the Response.ErrorListener.
 * Street parking works with point or session ids, end times and license plates passed as Strings.
 * Garage parking goes through a location lookup and a barcode ticket call. Every method also takes
 * an Android Context.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response;
import com.mividex.core.api.model.GarageParkingLocation;
import com.mividex.core.api.model.GarageParkingResponse;
import com.mividex.core.api.model.ParkingCheckout;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.ParkingSessionResponse;

public interface ParkingSessionDAO {
	void getParkingPoints(
                          double latitude,
                          double longitude,
                          Response.Listener<ParkingSessionResponse> listener,
                          Response.ErrorListener errorListener,
                          Context context);

    void getGarageParkingLocation(
            String location,
            Response.Listener<GarageParkingLocation> listener,
            Response.ErrorListener errorListener,
            Context context);

    void stopParkingSession(
			String id,
			Response.Listener<ParkingSession> listener,
			Response.ErrorListener errorListener,
			Context context);

    /**
     * Takes no session id; the listener receives a single ParkingSession.
     */
    void getParkingCurrentSession(
			Response.Listener<ParkingSession> listener,
			Response.ErrorListener errorListener,
			Context context);

	void getParkingPriceByPointId(
			String pointId,
			String endTime,
			Response.Listener<ParkingSession> listener,
			Response.ErrorListener errorListener,
			Context context);

    /**
     * Latitude and longitude are boxed Double here, unlike the primitive doubles of
     * getParkingPoints, so the signature allows null values.
     */
    void getParkingPriceByLocation(
            Double latitude,
            Double longitude,
            String endTime,
            Response.Listener<ParkingSession> listener,
            Response.ErrorListener errorListener,
            Context context);
    
    /**
     * Unlike the other session calls, the success listener here receives a ParkingCheckout rather
     * than a ParkingSession.
     */
    void startParking(
			String id, 
			String licensePlate, 
			Response.Listener<ParkingCheckout> listener,
			Response.ErrorListener errorListener, 
			Context context);

    void extendParkingSessionTime(
            String id,
            String endTime,
            Response.Listener<ParkingSession> listener,
            Response.ErrorListener errorListener,
            Context context);

    /**
     * The id, license plate and payment data are passed as plain strings.
     */
    void confirmParkingPayment(
            String id,
            String licensePlate,
            String paymentData,
            Response.Listener<ParkingSession> listener,
            Response.ErrorListener errorListener,
            Context context);

    /**
     * The final modifiers on these parameters apply only to this declaration; Java does not carry
     * them over to implementing methods.
     */
    void processGarageParkingTicket(
            final String locationId,
            final String barcode,
            final Response.Listener<GarageParkingResponse> listener,
            final Response.ErrorListener errorListener,
            Context context);
}
