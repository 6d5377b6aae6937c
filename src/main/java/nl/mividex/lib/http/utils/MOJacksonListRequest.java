/*
 * A Volley request that parses a successful body as a JSON list through a Jackson TypeReference
 * and turns failures into MOErrorResponse objects for the error listener. Volley calls
 * parseNetworkResponse for a reply and deliverError for a failure. deliverError first decrements
 * the idling resource counter for this URL when one is set. The retry policy allows zero retries,
 * so each request is sent once and waits up to MobConstant.DEFAULT_TIMEOUT_MS.
 */
package nl.mividex.lib.http.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import norvidex.JacksonRequest;
import norvidex.JsonUtils;
import norvidex.utils.MobConstant;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;

public class MOJacksonListRequest<T> extends JacksonRequest<T> {
    private Response.Listener mResponseListener;
    private Response.ErrorListener mErrorListener;
    private final Class<T> clazz;
    /**
     * Carries the full generic target type, such as a List of some model. A Class alone cannot
     * express the element type of a List.
     */
    private final TypeReference typeReference;
    private String mGenericErrorMessage;

    public MOJacksonListRequest(Context ctx, String url, String requestBody, Class<T> clazz, Map<String, String> pHeaders,
                                Response.Listener<T> listener, Response.ErrorListener errorListener, String genericErrorMessage,
                                int method, TypeReference typeReference) {
        super(ctx, method, url, requestBody, pHeaders, listener, errorListener, null);

        this.mResponseListener = listener;
        this.mErrorListener = errorListener;

        this.clazz = clazz;
        this.mGenericErrorMessage = genericErrorMessage;
        this.typeReference = typeReference;

        // No retries
        this.setRetryPolicy(new DefaultRetryPolicy(MobConstant.DEFAULT_TIMEOUT_MS,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsedResponse;
        // A 204 status gives success with a null result and nothing is parsed, since such replies
        // have no body. Any other status is parsed as a list. Passing null as the cache entry
        // attaches no caching data.
        try {
            // 204 No Content
            parsedResponse = response.statusCode == 204 ? Response.success(null, null) :
                    Response.success(JsonUtils.<T>parseJsonList(new ByteArrayInputStream(response.data), typeReference), null);
        } catch (JsonParseException e) {
            // Malformed JSON, JSON that does not fit the list type and other read failures all
            // become a ParseError, which Volley then delivers to deliverError.
            parsedResponse = Response.error(new ParseError(e));
        } catch (JsonMappingException e) {
            parsedResponse = Response.error(new ParseError(e));
        } catch (IOException e) {
            parsedResponse = Response.error(new ParseError(e));
        }
        return parsedResponse;
    }

    @Override
    public void deliverError(VolleyError error) {

        // The decrement runs before the error is mapped, so every failure lowers the count for
        // this URL.
        if (MyOrder.getInstance().getIdlingResource() != null) {
            Log.e("IDLINGRESOURCE", "DECREMENT FOR URL " + url);
            MyOrder.getInstance().getIdlingResource().decrement(url);
        }
        error.printStackTrace();
        MOErrorResponse moErrorResponse;
        // Connection, network and timeout errors count as a network problem unless their cause is
        // a certificate or SSL handshake failure. Those failures go to the server-response branch
        // when a response is attached, or otherwise to the certificate branch.
        if ((error instanceof NoConnectionError || error instanceof NetworkError || error instanceof TimeoutError)
                && !(error.getCause() instanceof CertificateException || error.getCause() instanceof SSLHandshakeException)) {
            moErrorResponse = new MONetworkError(context.getString(R.string.networkerror));
        } else if (error.networkResponse != null) {
            int status = error.networkResponse.statusCode;
            try {
                moErrorResponse = JsonUtils.parseJson(new ByteArrayInputStream(error.networkResponse.data),
                        MOErrorResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                // The error body could not be parsed, so fall back to the generic error message.
                moErrorResponse = new MOErrorResponse(mGenericErrorMessage);
            }
        } else if (error.getCause() instanceof CertificateException || error.getCause() instanceof SSLHandshakeException) {
            moErrorResponse = new MOErrorResponse();
            moErrorResponse.setType(CertificateException.class.getSimpleName());
            moErrorResponse.setMessage("There is a certificate mismatch");
        } else {
            // Anything else, including a ParseError from parseNetworkResponse, which has no
            // network response, gets the generic message.
            moErrorResponse = new MOErrorResponse(mGenericErrorMessage);
        }
        // Without an error listener the mapped error is dropped. The superclass deliverError is
        // not called here.
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(moErrorResponse);
        }
    }
}
