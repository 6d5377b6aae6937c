package com.mividex.horica.listeners;

/**
 * Receives check-in and check-out events for one check-in point, identified by its id.
 */
public interface OnCheckInStateListener {
	/**
	 * Event that will be called when user check-in event checked
	 * 
	 * @param checkInId
	 *            Id of the check-in point
	 */
	void onCheckIn(String checkInId);

	/**
	 * Event that will be called when user check-in event un-checked
	 * 
	 * @param checkInId
	 *            Id of the check-in point
	 */
	void onCheckout(String checkInId);
}
