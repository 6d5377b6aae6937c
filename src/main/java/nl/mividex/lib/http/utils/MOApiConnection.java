/*
 * Declares the settings an API client keeps (base URL, session, credentials, timestamp and user
 * messages), the builders for request header maps, and the methods that hand a JacksonRequest to
 * the request queue.
 */
package nl.mividex.lib.http.utils;

import android.content.Context;

import java.util.Map;

import norvidex.JacksonRequest;

import nl.mividex.lib.model.BaseModel;

public interface MOApiConnection {

    /**
     * Sets a custom header to add to all requests.
     */
    void setCustomHeader(String key, String value);

    String getBaseURL();

    void setBaseURL(String url);

    String getSessionId();

    void setSessionId(String sessionId);

    String getUserId();

    void setUserId(String useId);

    String getPassword();

    void setPassword(String password);

    String getTimeStamp();

    void setTimeStamp(String timeStamp);

    String getErrorMessage();

    void setErrorMessage(String msg);

    String getInternetNotAvailableMessage();

    void setInternetNotAvailableMessage(String msg);

    Map<String, String> getBasicHeaders(Context mContext);

    Map<String, String> getBasicHeaders(Context mContext, boolean addJsonHeader);

    /**
     * In MOApiConnectionImplV2 these are the basic headers plus an X-Authorization bearer header
     * when an access token is present.
     */
    Map<String, String> getBasicHeadersWithAuthorization(Context mContext);

    void load(Context mContext, JacksonRequest<? extends BaseModel> request);

    /**
     * The skipTokenCheck flag is passed unchanged to the queue along with the request.
     */
    void load(Context mContext, JacksonRequest<? extends BaseModel> request, boolean skipTokenCheck);

}
