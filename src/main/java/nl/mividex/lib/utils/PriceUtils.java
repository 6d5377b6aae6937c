/*
 * Turns a whole-number amount in cents into a display string with a currency symbol, a comma
 * before the last two digits and a leading minus for negatives. Symbols are looked up once per
 * currency code and kept in a static map, and an empty code falls back to the default currency of
 * MyOrder.getInstance().
 */
package nl.mividex.lib.utils;

import android.text.TextUtils;

import java.util.Currency;
import java.util.HashMap;

import nl.mividex.lib.app.MyOrder;

public class PriceUtils {

	private static HashMap<String, String> currencies = new HashMap<>();

	public static String getString(String currency, long price) {
		return getString(currency, price, true);
	}

	@Deprecated
	public static String getString(long price) {
		return getString(MyOrder.getInstance().getDefaultCurrency(), price, true);
	}

	/**
	 * Pads the absolute value to at least three digits before inserting the comma: 5 becomes 005
	 * and then 0,05, while -150 becomes 1,50, then gets the symbol, then the minus in front. With
	 * allowZero false, a zero price returns null.
	 */
	public static String getString(String currency, long price, boolean allowZero) {
		String returnVal = null;
		if (!allowZero && price==0) { // zero is not shown, return null
			returnVal = null;
		} else {
			StringBuffer base = new StringBuffer();
			base.append(Math.abs(price));
			while (base.length() < 3) { //make sure we have cents and 0'd cents e.g. changes 1 to 001
				base.insert(0, "0");
			}
			base.insert(base.length() - 2, ",");
			base.insert(0, getCurrencySymbol(currency));
			if (price < 0) {
				base.insert(0, "-");
			}

			returnVal = base.toString();
		}
		return returnVal;
	}

	@Deprecated
	public static String getString(long price, boolean allowZero) {
		return getString(MyOrder.getInstance().getDefaultCurrency(), price, allowZero);
	}

	public static String getCurrencySymbol(String currency) {
		if (TextUtils.isEmpty(currency)) {
			currency = MyOrder.getInstance().getDefaultCurrency();
		}

		if(currencies.get(currency) == null) {
			String sign = Currency.getInstance(currency).getSymbol();
			currencies.put(currency, sign);
		}
		return currencies.get(currency);
	}
}
