package nl.mividex.lib.http.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NetworkUtills {

	/**
	 * Starts the header with the app key (k) and the timestamp in seconds (tm).
	 */
	private static final String HEADER_STRING = "SPR k=\"%s\",tm=\"%d\"";

	private NetworkUtills() {
		// Private constructor so the class cannot be instantiated and just serves as static helper class..
	}

	public static boolean isOnline(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null with no active network. A network that is still
		// connecting counts as online.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Computes the values for the Authorization header, used to authorize all API calls.
	 *
	 * @param appBundleId The application bundle ID.
	 * @param appKey      The application key.
	 * @param appSecret   The application secret.
	 * @param accessToken The existing access token.
	 * @return The computed headers.
	 * @throws java.security.InvalidKeyException        If the secret cannot be initialized as a HMAC SHA1 key.
	 * @throws java.security.NoSuchAlgorithmException   If the algorithm is not available..
	 * @throws java.io.UnsupportedEncodingException     Thrown if certain strings cannot be encoded in UTF-8.
	 */
	public static String createAuthorizationHeader(String appBundleId, String appKey, String appSecret, String accessToken)
			throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
		// Seconds, not milliseconds. The same value goes into both tm and the signature, so the
		// two must stay in step.
		final long timeStamp = System.currentTimeMillis() / 1000;
		String header = String.format(HEADER_STRING, appKey, timeStamp);
		// The t field is left out for a null or empty token, but getSignature still appends the
		// token, so a null one is signed as the text "null".
		if (!TextUtils.isEmpty(accessToken)) {
			header = header + ",t=\"" + accessToken + "\"";
		}
		// Fields follow in the order k, tm, optional t, b, s, v="2".
		header = header + ",b=\"" + appBundleId + "\"" + ",s=\""
				+ getSignature(timeStamp, appBundleId, appSecret, accessToken).trim()
				+ "\",v=\"2\"";

		return header;
	}

	/**
	 * Creates the HMAC SHA1 signature needed with each api call
	 *
	 * @param timeStamp The current epoch time as a long.
	 * @param appBundle The application bundle ID.
	 * @param appSecret The application secret.
	 * @param accessToken The access token aquired from the session.
	 * @return The signature as a URL-safe Base64 String.
	 * @throws UnsupportedEncodingException Thrown if certain strings cannot be encoded in UTF-8.
	 */
	private static String getSignature(long timeStamp, String appBundle, String appSecret, String accessToken)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
		// The secret is both the HMAC key and the first part of the signed message.
		SecretKeySpec key = new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(key);
		// The message is secret, timestamp, token and bundle joined in that order. Changing the
		// order changes every signature.
		byte[] bytes = mac.doFinal((appSecret + timeStamp + accessToken + appBundle).getBytes("UTF-8"));
		// URL-safe alphabet with no '=' padding, so a 20-byte SHA1 digest gives 27 characters.
		// Without NO_WRAP a line terminator is appended, which the caller trims.
		return new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_PADDING));
	}

	/**
	 * Appends the given parameters as URL-encoded query parameters to the URL, in the iteration order
	 * of the given map. Parameters with a null value are skipped.
	 *
	 * @param url The URL to add the parameters to.
	 * @param params The parameters.
	 * @return The full url with all params attached to it including the '?' for the beginning of query params.
	 * @throws UnsupportedEncodingException In case the String cannot be encoded to UTF-8 format.
	 */
	public static String getRequestPara(String url, Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder combinedParams = new StringBuilder();
		// An empty map returns url unchanged. Only values are URL-encoded, never names.
		if (!params.isEmpty()) {
			combinedParams.append("?");
			for (String paramName : params.keySet()) {
				if (params.get(paramName) != null) {
					String paramString = paramName + "=";
					paramString += URLEncoder.encode(params.get(paramName), "UTF-8");
					// A length above 1 means a parameter already follows '?'. If every value is
					// null, the result ends in a bare '?'.
					if (combinedParams.length() > 1) {
						combinedParams.append("&").append(paramString);
					} else {
						combinedParams.append(paramString);
					}
				}
			}
		}
		// Always starts the query with '?', even if url already has a query string.
		return url + combinedParams;
	}

}
