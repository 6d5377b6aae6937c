package com.mividex.horica.merchant;

import android.util.Log;

import com.mividex.core.api.model.Merchant;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.HoricaUtils;

import java.io.Serializable;
import java.util.Comparator;

/**
 * MerchantDistanceComprator class will compare the distance of two different
 * merchants from current location.
 * 
 */
public class MerchantDistanceComprator implements Comparator<Merchant>, Serializable {

	/**
	 * Reference point from which every merchant's distance is measured.
	 */
	private Double latitude;

	private Double longitude;

	public MerchantDistanceComprator(Double latitude, Double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public int compare(Merchant merchantLeft, Merchant merchantRight) {
		// A merchant without an address or location keeps distance 0, so it sorts before every
		// located merchant. If computing a merchant's distance throws, the error is logged and that
		// merchant keeps distance 0 as well.
		int returnValue = 0;
		try {
			float leftDistance = 0, rightDistance = 0;
			try {
				if (((merchantLeft.getAddress() != null) && (merchantLeft.getAddress().getLocation() != null))) {
					leftDistance = CoreUtils.getDistance(latitude, longitude, Double.valueOf(HoricaUtils.getLat(merchantLeft.getAddress().getLocation())), Double.valueOf(HoricaUtils.getLon(merchantLeft
							.getAddress().getLocation())));
				}
			} catch (Exception e) {
				Log.e(MerchantDistanceComprator.class.getName(), "Unable to compute merchant distance", e);
				leftDistance = 0;
			}

			try {
				if (((merchantRight.getAddress() != null) && (merchantRight.getAddress().getLocation() != null))) {
					rightDistance = CoreUtils.getDistance(latitude, longitude, Double.valueOf(HoricaUtils.getLat(merchantRight.getAddress().getLocation())), Double.valueOf(HoricaUtils.getLon(merchantRight
							.getAddress().getLocation())));
				}
			} catch (Exception e) {
				Log.e(MerchantDistanceComprator.class.getName(), "Unable to compute merchant distance", e);
				rightDistance = 0;
			}

			// Equal distances give 0; otherwise -1 or 1 by which merchant is nearer.
			returnValue = (leftDistance < rightDistance) ? -1 : ((leftDistance == rightDistance) ? 0 : 1);
		} catch (Exception e) {
			Log.e(MerchantDistanceComprator.class.getName(), e.getMessage());
		}
		return returnValue;
	}
}
