/*
 * Carries a request's body, headers and listener, and builds the final headers when the request is
 * sent. That is when it adds the current bearer token unless skipTokenCheck is set. Delivered
 * responses also count down the idling resource that MobHttpVolley counted up when the request was
 * queued.
 */
package norvidex;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOToken;

/**
 * Base of the app's Volley requests: a string body with the caller's headers, plus the current
 * bearer token in X-Authorization unless the queue was told to skip it.
 */
public abstract class JacksonRequest<T> extends Request<T> {

    protected final Context context;
    protected final String url;
    protected boolean cacheHit;
    protected final ParseCacheHeaders cacheParser;

    private final String requestBody;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    /**
     * Package-private so MobHttpVolley can set it when queueing; getHeaders reads it when the
     * request is sent.
     */
    boolean skipTokenCheck;

    public JacksonRequest(Context ctx, int method, String url, String requestBody, Map<String, String> headers,
                          Response.Listener<T> listener, Response.ErrorListener errorListener, ParseCacheHeaders cacheParser) {
        super(method, url, errorListener);
        this.context = ctx;
        this.url = url;
        this.requestBody = requestBody;
        this.headers = headers;
        this.listener = listener;
        this.cacheParser = cacheParser;
    }

    @Override
    protected void deliverResponse(T response) {
        if (MyOrder.getInstance().getIdlingResource() != null) {
            // Matches the increment made for the same URL when the request was queued.
            MyOrder.getInstance().getIdlingResource().decrement(url);
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call, so the caller's header map is never modified by the token entry.
        Map<String, String> result = new HashMap<>();
        if (headers != null) {
            result.putAll(headers);
        }
        if (!skipTokenCheck) {
            // The token is read when the headers are built, so a token refreshed while the request
            // waited is the one sent.
            MOToken token = MyOrder.getInstance().getMOToken();
            if (token != null && !TextUtils.isEmpty(token.getAccessToken())) {
                result.put("X-Authorization", "Bearer " + token.getAccessToken());
            }
        }
        return result;
    }

    @Override
    public String getBodyContentType() {
        // A Content-Type in the caller's headers sets the body type; otherwise Volley's default is
        // used.
        if (headers != null && headers.containsKey("Content-Type")) {
            return headers.get("Content-Type");
        }
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        return requestBody == null ? null : requestBody.getBytes(Charset.forName("UTF-8"));
    }
}
