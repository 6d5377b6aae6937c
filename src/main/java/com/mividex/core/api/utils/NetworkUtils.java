/*
 * Static helpers for network calls: one asks the system connectivity service whether a network is
 * up, the other appends a URL-encoded query string to a URL.
 */
package com.mividex.core.api.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class NetworkUtils {

	private NetworkUtils() {
	}

	public static boolean isOnline(Context mContext) {
		ConnectivityManager cm =
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline; a network that is
		// still connecting counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public static String getRequstPara(String url, Map<String, String> parameterMap) throws UnsupportedEncodingException {
		StringBuilder combinedParams = new StringBuilder();
		if (!parameterMap.isEmpty()) {
			combinedParams.append("?");
			for (String p : parameterMap.keySet()) {
				if (parameterMap.get(p) != null) {
					String paramString = p + "=";
					paramString += URLEncoder.encode(parameterMap.get(p), "UTF-8");
					// A length above one means a pair already follows the question mark, so an
					// ampersand separates them; e.g. {a="x y", b=null} gives url?a=x+y, and an
					// empty map returns the url unchanged.
					if (combinedParams.length() > 1) {
						combinedParams.append("&");
						combinedParams.append(paramString);
					} else {
						combinedParams.append(paramString);
					}
				}
			}
		}
		return url + combinedParams;
	}
}
