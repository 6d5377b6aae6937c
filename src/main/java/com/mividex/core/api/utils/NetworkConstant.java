/*
 * Shared constants: the local database name and version, plus string keys for the session id,
 * login error, preferences, user token, user name, environment and user and phone status.
 */
package com.mividex.core.api.utils;

public interface NetworkConstant {
	/**
	 * Fields of an interface are implicitly public, static and final, so the modifiers written
	 * here add nothing.
	 */
	public final static int DATABASE_VERSION = 18;
	public final static String DATABASE_NAME = "MyOrderDB";

	public static final String MY_ORDER_SESSION_ID = "myOrderSessionId";

	public static final String TALOGIN_ERROR = "TALoginError";

	/* User Preferences */
	public static final String NETWORK_PREFERENCE_KEY = "network_preff";
	public final static String USER_TOKEN_KEY = "user_token";
	public final static String USER_NAME_KEY = "userName";

	public final static String ENVIRONMENT_NAME_KEY = "environmentName";

	// User Phone Status
	public static final String USER_STATUS = "userStatus";
	public static final String PHONE_STATUS = "phoneStatus";

}
