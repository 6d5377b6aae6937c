/*
 * Keeps one RequestQueue whose HTTP stack turns each Volley request into an OkHttp call on
 * MyOrder's shared client. Before a request is queued, addToRequestQueue counts it up on the
 * idling resource and sets whether the token is skipped. The stack then copies the headers, body,
 * method and timeouts into the OkHttp request and returns status, headers and body stream to
 * Volley.
 */
package norvidex;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.mividex.lib.app.MyOrder;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Owns the app's Volley queue. Requests go out through MyOrder's OkHttp client, so its
 * authenticator, user agent and pinning apply to them.
 */
public class MobHttpVolley {

    /**
     * Created on the first getInstance call; later arguments are ignored.
     */
    private static MobHttpVolley instance;

    private final RequestQueue requestQueue;
    /**
     * Shared map returned by getCache; nothing in this class reads or writes it.
     */
    private final Map<String, Object> cache = new HashMap<>();

    private MobHttpVolley(Context context, BaseHttpStack stack) {
        // The application context keeps the queue from holding on to an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), stack != null ? stack : new OkHttpStack());
    }

    /**
     * stack: the HTTP stack for the queue when it is first created; null means MyOrder's OkHttp
     * client.
     */
    public static synchronized MobHttpVolley getInstance(Context context, BaseHttpStack stack) {
        if (instance == null) {
            instance = new MobHttpVolley(context, stack);
        }
        return instance;
    }

    public Map<String, Object> getCache() {
        return cache;
    }

    public void addToRequestQueue(JacksonRequest<?> request) {
        addToRequestQueue(request, false);
    }

    /**
     * skipTokenCheck: send the request without the stored bearer token (token, login and logout
     * calls).
     */
    public void addToRequestQueue(JacksonRequest<?> request, boolean skipTokenCheck) {
        if (MyOrder.getInstance().getIdlingResource() != null) {
            MyOrder.getInstance().getIdlingResource().increment(request.getUrl());
        }
        // Set before the request is queued, because getHeaders reads it when the request is sent.
        request.skipTokenCheck = skipTokenCheck;
        requestQueue.add(request);
    }

    private static class OkHttpStack extends BaseHttpStack {

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            // Derived from the shared client so it keeps its interceptors and connection pool,
            // with all three timeouts set to the request's, e.g. 2500 ms each for a 2500 ms
            // request.
            OkHttpClient client = MyOrder.getInstance()
                                         .getOkHttpClient()
                                         .newBuilder()
                                         .connectTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS)
                                         .readTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS)
                                         .writeTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS)
                                         .build();

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // header() replaces earlier values, so Volley's additional headers win over same-named
            // request headers.
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }

            byte[] body = request.getBody();
            MediaType contentType = MediaType.parse(request.getBodyContentType());
            switch (request.getMethod()) {
                case Request.Method.POST:
                    // OkHttp requires a body for POST, PUT and PATCH, so a missing body is sent as
                    // an empty one.
                    builder.post(RequestBody.create(contentType, body != null ? body : new byte[0]));
                    break;
                case Request.Method.PUT:
                    builder.put(RequestBody.create(contentType, body != null ? body : new byte[0]));
                    break;
                case Request.Method.DELETE:
                    // DELETE may go out without a body.
                    builder.method("DELETE", body != null ? RequestBody.create(contentType, body) : null);
                    break;
                case Request.Method.PATCH:
                    builder.patch(RequestBody.create(contentType, body != null ? body : new byte[0]));
                    break;
                case Request.Method.HEAD:
                    builder.head();
                    break;
                case Request.Method.DEPRECATED_GET_OR_POST:
                    // The legacy method posts when a post body exists and otherwise falls back to
                    // GET.
                    byte[] postBody = request.getPostBody();
                    if (postBody != null) {
                        builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                    } else {
                        builder.get();
                    }
                    break;
                default:
                    builder.get();
                    break;
            }

            // Runs synchronously on Volley's network thread.
            Response response = client.newCall(builder.build()).execute();
            List<Header> headers = new ArrayList<>();
            Headers responseHeaders = response.headers();
            // Copied by index so repeated header names all reach Volley.
            for (int i = 0; i < responseHeaders.size(); i++) {
                headers.add(new Header(responseHeaders.name(i), responseHeaders.value(i)));
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return new HttpResponse(response.code(), headers);
            }
            // contentLength is -1 when OkHttp does not know the length; the stream is read by
            // Volley.
            return new HttpResponse(response.code(), headers, (int) responseBody.contentLength(), responseBody.byteStream());
        }
    }
}
