/*
 * OkHttp authenticator that answers a challenged call with a retry request carrying a fresh bearer
 * token in the X-Authorization header. A fair single-permit semaphore shared by all instances
 * makes concurrent challenges queue, so only one refresh runs at a time and later callers can
 * reuse the token it stored in MyOrder. authenticate first retries with the stored token if it
 * differs from the one that failed, and otherwise refreshes with the stored refresh token. If that
 * yields no token, it posts a logout and fetches an anonymous token. The three request builders
 * share the same auth-server URL derivation and headers.
 */
package norvidex;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import nl.mividex.lib.app.Installation;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOApiConnectionImplV2;
import nl.mividex.lib.model.MOLogout;
import nl.mividex.lib.model.MOLogoutReason;
import nl.mividex.lib.model.MOToken;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

public class LockingTokenAuthenticator implements Authenticator {

    public static final String TAG = LockingTokenAuthenticator.class.getSimpleName();
    public static final boolean USE_ANONYMOUS_TOKEN = true;
    public static final boolean LOCKING = true;
    public static final boolean LOGOUT_AFTER_FAIL = true;
    /**
     * Static, so one permit covers every authenticator instance, and fairness hands it out in
     * arrival order. Every exit path of authenticate releases it; a path that returned without
     * releasing would block all later challenges.
     */
    public static final Semaphore LOCK = new Semaphore(1, true);
    private Context context;

    public LockingTokenAuthenticator(Context context) {
        this.context = context;
    }

    @Override public Request authenticate(Route route, Response response) throws IOException {
        try {
            if (LOCKING) {
                LOCK.acquire();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; returning null tells OkHttp not to retry, so the
            // original 401 response is delivered.
            Thread.currentThread().interrupt();
            return null;
        }
        // if the token was already replaced by another request, retry with the current one
        String originalToken = response.request().header("X-Authorization");
        if (originalToken != null) {
            try {
                // Takes the part after the first space, e.g. "Bearer abc" gives "abc"; a header
                // with no space throws here and falls through to a refresh.
                originalToken = originalToken.split(" ")[1];
                // A different stored token means another thread refreshed while this one waited
                // for the permit, so the call is retried with that token and no new refresh is
                // made. With no stored token, the code goes on to refreshToken, whose request
                // builder returns null.
                if (MyOrder.getInstance().getMOToken() != null
                        && !originalToken.equals(MyOrder.getInstance().getMOToken().getAccessToken())) {
                    if (LOCKING) {
                        LOCK.release();
                    }
                    return response.request()
                                   .newBuilder()
                                   .header("X-Authorization",
                                           "Bearer " + MyOrder.getInstance().getMOToken().getAccessToken())
                                   .build();
                }
            } catch (IndexOutOfBoundsException e) {
                // no second element of header
            }
        }

        MOToken token;
        try {
            // Allows five tries against the token endpoint; an IO error is rethrown only after the
            // permit is released.
            token = refreshToken(5);
        } catch (IOException e) {
            if (LOCKING) {
                LOCK.release();
            }
            throw e;
        }
        if (token != null) {
            if (LOCKING) {
                LOCK.release();
            }
            return response.request()
                           .newBuilder()
                           .header("X-Authorization", "Bearer " + token.getAccessToken())
                           .build();
        } else {
            // Reached when no refresh token is stored or every attempt got a non-success response.
            if (LOGOUT_AFTER_FAIL) {
                MOLogout request = new MOLogout();
                // The logout carries no refresh token, only the reason and the app version code.
                request.setRefreshToken(null);
                request.setReason(MyOrder.getInstance().getAppVersionCode(), MOLogoutReason.TOKEN_REFRESH_FAILED);
                MOToken anonymousToken = null;
                try {
                    logout(request);

                    if (USE_ANONYMOUS_TOKEN) {
                        anonymousToken = getAnonymousToken();
                    }
                } catch (IOException e) {
                    if (LOCKING) {
                        LOCK.release();
                    }
                    throw e;
                }
                if (LOCKING) {
                    LOCK.release();
                }
                // Null means the anonymous token request failed too, so OkHttp gives up on the
                // original call.
                if (anonymousToken != null) {
                    return response.request()
                                   .newBuilder()
                                   .header("X-Authorization", "Bearer " + anonymousToken.getAccessToken())
                                   .build();
                } else {
                    return null;
                }
            }
        }
        // Only reached when LOGOUT_AFTER_FAIL is false.
        if (LOCKING) {
            LOCK.release();
        }
        return null;
    }

    /**
     * Recurses with attempts - 1 on each non-success response, so refreshToken(5) makes at most
     * five calls, e.g. four failures then a success returns the fifth response's token. With
     * attempts of zero or less it returns null without a call. A parsed token is stored in MyOrder
     * before returning, which lets threads waiting on the lock skip their own refresh.
     */
    private MOToken refreshToken(int attempts) throws IOException {
        MOToken token = null;
        if (attempts > 0) {
            // A fresh client with no authenticator set, so a 401 from the token endpoint comes
            // back as a plain response instead of re-entering authenticate while the permit is
            // held.
            OkHttpClient client = new OkHttpClient.Builder().build();
            Request request = getRefreshRequest();
            if (request == null) {
                // no refresh token available
                return null;
            }
            Call okHttpCall = client.newCall(request);
            Response okHttpResponse = okHttpCall.execute();
            if (okHttpResponse.isSuccessful()) {
                String jsonData = okHttpResponse.body().string();
                ObjectMapper mapper = new ObjectMapper();
                token = mapper.readValue(jsonData, MOToken.class);
                MyOrder.getInstance().setMOToken(token);
            } else {
                // Closes the failed response before the next attempt so its connection is freed.
                okHttpResponse.close();
                token = refreshToken(attempts - 1);
            }
        }
        return token;
    }

    private void logout(MOLogout object) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = getLogoutRequest(object);
        Call okHttpCall = client.newCall(request);
        // An HTTP error status does not throw here; only an IO failure does.
        okHttpCall.execute().close(); // we don't care about the response, only the completion.
    }

    private Request getLogoutRequest(MOLogout object) throws UnsupportedEncodingException {
        String requestBody = JsonUtils.parseObjectTOJson(object);

        // generate Request
        String url = MOApiConnectionImplV2.getInstance().getBaseURL();
        // Keeps everything before "api/v1", e.g. a base ending in "/api/v1/" becomes its root
        // ending in "/". If the base lacks "api/v1", indexOf returns -1 and substring throws.
        url = url.substring(0, url.indexOf("api/v1")); // strip away API/V1 part
        url += "authserver/api/login/logout"; // put in authserver URL

        okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
        okHttpRequestBuilder.url(url);
        Map<String, String> headers = MOApiConnectionImplV2.getInstance().getBasicHeadersWithAuthorization(null);
        for (String key : headers.keySet()) {
            okHttpRequestBuilder.addHeader(key, headers.get(key));
        }
        // The logout object goes out as a UTF-8 JSON body.
        okHttpRequestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                                     requestBody.getBytes("utf-8")));
        return okHttpRequestBuilder.build();
    }

    /**
     * Gets a token with the password grant and this installation's device id. On success it
     * records the login time before parsing, fills in the expiry date, stores the token and
     * refreshes user details. On a non-success response it closes the response and returns null.
     */
    @Nullable private MOToken getAnonymousToken() throws IOException {
        MOToken token = null;
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = getAnonymousRequest();
        Call okHttpCall = client.newCall(request);
        Response okHttpResponse = okHttpCall.execute();
        if (okHttpResponse.isSuccessful()) {
            MyOrder.setLastLoginTime(System.currentTimeMillis());
            String jsonData = okHttpResponse.body().string();
            ObjectMapper mapper = new ObjectMapper();
            token = mapper.readValue(jsonData, MOToken.class);
            token.constructExpiryDate();
            MyOrder.getInstance().setMOToken(token);

            MyOrder.getInstance().refreshUserDetails(token, context);
        } else {
            okHttpResponse.close();
        }
        return token;
    }

    private Request getRefreshRequest() throws UnsupportedEncodingException {
        // Returns null when there is no stored token or its refresh token is null or empty, which
        // refreshToken treats as nothing to refresh.
        if (MyOrder.getInstance().getMOToken() != null && !TextUtils.isEmpty(MyOrder.getInstance()
                                                                                    .getMOToken()
                                                                                    .getRefreshToken())) {
            Map<String, String> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            // The app's package name is sent as the client id.
            params.put("client_id", context.getPackageName());
            params.put("refresh_token", MyOrder.getInstance().getMOToken().getRefreshToken());
            String requestBody = encodeParameters(params, "utf-8");

            // generate Request
            String url = MOApiConnectionImplV2.getInstance().getBaseURL();
            url = url.substring(0, url.indexOf("api/v1")); // strip away API/V1 part
            url += "authserver/oauth/token"; // put in authserver URL

            okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
            okHttpRequestBuilder.url(url);
            Map<String, String> headers = MOApiConnectionImplV2.getInstance().getBasicHeadersWithAuthorization(null);
            for (String key : headers.keySet()) {
                okHttpRequestBuilder.addHeader(key, headers.get(key));
            }
            // Form-encoded POST, matching the body built by encodeParameters.
            okHttpRequestBuilder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"),
                                                         requestBody.getBytes("utf-8")));
            return okHttpRequestBuilder.build();
        } else {
            return null;
        }
    }

    private Request getAnonymousRequest() throws UnsupportedEncodingException {

        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("client_id", context.getPackageName());
        // The installation id stands in for a user credential in this grant.
        params.put("deviceId", Installation.id(context));
        String requestBody = encodeParameters(params, "utf-8");

        // generate Request
        String url = MOApiConnectionImplV2.getInstance().getBaseURL();
        url = url.substring(0, url.indexOf("api/v1")); // strip away API/V1 part
        url += "authserver/oauth/token"; // put in authserver URL

        okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
        okHttpRequestBuilder.url(url);
        Map<String, String> headers = MOApiConnectionImplV2.getInstance().getBasicHeadersWithAuthorization(null);
        for (String key : headers.keySet()) {
            okHttpRequestBuilder.addHeader(key, headers.get(key));
        }
        okHttpRequestBuilder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"),
                                                     requestBody.getBytes("utf-8")));
        return okHttpRequestBuilder.build();
    }

    /**
     * Joins URL-encoded key=value pairs with '&' and leaves a trailing '&', e.g.
     * {grant_type=refresh_token} gives "grant_type=refresh_token&"; an empty map gives "". Pair
     * order follows HashMap iteration, not insertion order. URLEncoder turns spaces into '+'.
     */
    private String encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            // An unknown encoding name becomes an unchecked exception; every caller here passes
            // "utf-8".
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }
}
