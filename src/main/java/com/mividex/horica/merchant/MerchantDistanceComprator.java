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
		float leftDistance = distance(merchantLeft), rightDistance = distance(merchantRight);
		// Equal distances give 0; otherwise -1 or 1 by which merchant is nearer.
		return (leftDistance < rightDistance) ? -1 : ((leftDistance == rightDistance) ? 0 : 1);
	}

	/**
	 * A merchant without an address or location keeps distance 0, so it sorts before every
	 * located merchant. If computing its distance throws, the error is logged and it keeps
	 * distance 0 as well.
	 */
	private float distance(Merchant merchant) {
		try {
			if (((merchant.getAddress() != null) && (merchant.getAddress().getLocation() != null))) {
				return CoreUtils.getDistance(latitude, longitude, Double.valueOf(HoricaUtils.getLat(merchant.getAddress().getLocation())), Double.valueOf(HoricaUtils.getLon(merchant
						.getAddress().getLocation())));
			}
		} catch (Exception e) {
			Log.e(MerchantDistanceComprator.class.getName(), "Unable to compute merchant distance", e);
		}
		return 0;
	}
}
