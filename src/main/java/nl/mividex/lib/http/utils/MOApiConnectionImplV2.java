/*
 * A single lazily created instance stores connection settings and custom headers, builds header
 * maps from them for each request, and hands requests to the MobHttpVolley queue. Base URL,
 * session id, timestamp and both messages are static fields, so they belong to the class. User id,
 * password and custom headers are held by the one instance. Every header map is a new copy, so
 * callers can add entries without changing the stored custom headers.
 */
package nl.mividex.lib.http.utils;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import norvidex.JacksonRequest;
import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.BaseModel;
import nl.mividex.lib.model.MOToken;

public final class MOApiConnectionImplV2 implements MOApiConnection {

	private static MOApiConnectionImplV2 instance = null;

	/**
	 * These are static, so the instance setters write class-wide values that any later caller
	 * reads.
	 */
	private static String baseURL, sessionId, timeStamp;
	private String userId;
	private String password;
	private static String errorMessage;
	private static String internetNotAvailableMessage;

	private static final String APPLICATION_JSON = "application/json";
	private static final String ACCEPT = "Accept";
	private static final String ACCEPT_LANGUAGE = "Accept-Language";
	private static final String CONTENT_TYPE = "Content-Type";

	/**
	 * The Authorization header name.
	 */
	private static final String AUTHORIZATION = "Authorization";

	/**
	 * The X-Authorization header name.
	 */
	private static final String XAUTHORIZATION = "X-Authorization";

	/**
	 * Copied into every map that getBasicHeaders builds. Putting an existing key replaces its
	 * value. A custom Accept-Language or Content-Type is overwritten in the built map, because
	 * those keys are set after the copy.
	 */
	private HashMap<String, String> mCustomHeaders = new HashMap<String, String>();


	private MOApiConnectionImplV2() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MOApiConnectionImplV2 getInstance() {
		if (instance == null) {
			instance = new MOApiConnectionImplV2();
		}
		return instance;
	}

	/**
	 * Sets a custom header to add to all requests.
	 */
	@Override
	public void setCustomHeader(String key, String value) {
		mCustomHeaders.put(key, value);
	}

	@Override
	public String getBaseURL() {
		return baseURL;
	}

	@Override
	public void setBaseURL(String theBaseURL) {
		baseURL = theBaseURL;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void setSessionId(String theSessionId) {
		sessionId = theSessionId;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getTimeStamp() {
		return timeStamp;
	}

	@Override
	public void setTimeStamp(String theTimeStamp) {
		timeStamp = theTimeStamp;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void setErrorMessage(String theErrorMessage) {
		errorMessage = theErrorMessage;
	}

	@Override
	public String getInternetNotAvailableMessage() {
		return internetNotAvailableMessage;
	}

	@Override
	public void setInternetNotAvailableMessage(String internetMessage) {
		internetNotAvailableMessage = internetMessage;
	}

	@Override
	public Map<String, String> getBasicHeaders(Context mContext) {
		// The one-argument form always includes the JSON Content-Type header.
		return getBasicHeaders(mContext, true);
	}

	@Override
	public Map<String, String> getBasicHeaders(Context mContext, boolean addJsonHeader) {
		// Starts from a copy, so later puts never reach mCustomHeaders. Accept-Language is the
		// default locale's language code, for example "nl" for a Dutch device.
		Map<String, String> headers = new HashMap<String, String>(mCustomHeaders);
		String acceptedLanguage = Locale.getDefault().getLanguage();
		headers.put(ACCEPT_LANGUAGE, acceptedLanguage);
		if (addJsonHeader) {
			headers.put(CONTENT_TYPE, APPLICATION_JSON);
		}
		return headers;
	}

	@Override
	public Map<String, String> getBasicHeadersWithAuthorization(Context mContext) {
		Map<String, String> headers = getBasicHeaders(mContext, true);
		MOToken token = MyOrder.getInstance().getMOToken();
		// A missing token or an empty access token leaves the header out, so the map equals the
		// basic headers. Otherwise, for example, the access token "abc" gives X-Authorization:
		// Bearer abc.
		String accessToken = token == null ? null : token.getAccessToken();
		if (accessToken != null && accessToken.length() > 0) {
			headers.put(XAUTHORIZATION, "Bearer " + accessToken);
		}
		return headers;
	}

	@Override
	public void load(Context mContext, JacksonRequest<? extends BaseModel> request) {
		// Any exception while queueing is logged and swallowed, so the caller never sees it and
		// must not rely on an exception to detect a failed queue.
		try {
			MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
		} catch (Exception apiException) {
			Log.e("error", apiException.getMessage());
			apiException.printStackTrace();
		}
	}

	@Override
	public void load(Context mContext, JacksonRequest<? extends BaseModel> request, boolean skipTokenCheck) {
		try {
			// Same as the two-argument load, except that skipTokenCheck is passed on to the queue.
			MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request, skipTokenCheck);
		} catch (Exception apiException) {
			Log.e("error", apiException.getMessage());
			apiException.printStackTrace();
		}
	}

}
