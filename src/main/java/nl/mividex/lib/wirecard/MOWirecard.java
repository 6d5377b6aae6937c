/*
 * A singleton created lazily by a synchronized getInstance, whose operations check login and
 * device eligibility for contactless payments first. setLoadingNumber returns true only when the
 * login is valid, the device is eligible and the loading number is non-null, checked in that
 * order.
 */
package nl.mividex.lib.wirecard;

import android.content.Context;

import nl.mividex.lib.app.MyOrder;

public class MOWirecard {
    private static MOWirecard self;
    private static Boolean knownDeviceEligibility = null;

    public synchronized static MOWirecard getInstance() {
        if (self == null) {
            self = new MOWirecard();
        }
        return self;
    }

    private MOWirecard() {
        // private constructor
    }

	public void wipe(Context context){
		if (!isDeviceEligibleForContactlessPayments(context)) return;
	}

	public boolean setLoadingNumber(Context context,String loadingNumber) {
		if (!MyOrder.getInstance().isValidLogin()) return false;
		if (!isDeviceEligibleForContactlessPayments(context)) return false;

		if (loadingNumber == null) return false;

		return true;
	}


	/*
	 *	Checks if the device supports contactless payments
	 */
	public static boolean isDeviceEligibleForContactlessPayments( Context context ) {
		return false;
	}

}
