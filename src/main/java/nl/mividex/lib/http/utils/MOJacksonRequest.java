/*
 * A Volley request that parses a successful body into one object of a given class and maps
 * failures to MOErrorResponse objects for the error listener, using the same rules as
 * MOJacksonListRequest. Volley calls parseNetworkResponse for a reply and deliverError for a
 * failure. deliverError first decrements the idling resource counter for the URL when one is set.
 * Zero retries are allowed, so each request is sent once and waits up to
 * MobConstant.DEFAULT_TIMEOUT_MS.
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

public class MOJacksonRequest<T> extends JacksonRequest<T> {

	private Response.Listener mResponseListener;
	private Response.ErrorListener mErrorListener;
	/**
	 * The target class for the body. When it is null, the body is ignored and success carries
	 * null.
	 */
	private final Class<T> clazz;
	private String mGenericErrorMessage;

	public MOJacksonRequest(Context ctx, String url, String requestBody, Class<T> clazz, Map<String, String> pHeaders,
			Response.Listener<T> listener, Response.ErrorListener errorListener, String genericErrorMessage,
			int method) {
		super(ctx, method, url, requestBody, pHeaders, listener, errorListener, null);

		this.mResponseListener = listener;
		this.mErrorListener = errorListener;

		this.clazz = clazz;
		this.mGenericErrorMessage = genericErrorMessage;

		// No retries
		this.setRetryPolicy(new DefaultRetryPolicy(MobConstant.DEFAULT_TIMEOUT_MS,
				0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> parsedResponse;
		// Checks in order: a 204 gives null without parsing, a null clazz gives null for any body,
		// and otherwise the bytes are parsed into clazz. For example, a 200 with body {} and a
		// null clazz still succeeds with null.
		try {
			// 204 No Content
			parsedResponse = response.statusCode == 204 ? Response.success(null, null) :
                    clazz == null ? Response.<T>success(null, null) :
                            Response.success(JsonUtils.parseJson(new ByteArrayInputStream(response.data), clazz), null);
        } catch (JsonParseException e) {
            // Unreadable or mismatched JSON and read failures become a ParseError, which Volley
            // passes on to deliverError.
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

        // Decrementing first means the counter for this URL drops on every failure path.
        if (MyOrder.getInstance().getIdlingResource() != null) {
            Log.e("IDLINGRESOURCE", "DECREMENT FOR URL " + url);
            MyOrder.getInstance().getIdlingResource().decrement(url);
        }
        error.printStackTrace();
        MOErrorResponse moErrorResponse;
        // Network, connection and timeout errors map to MONetworkError unless caused by a
        // certificate or SSL handshake failure.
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
            // Every other failure, such as a ParseError, gets the generic message.
            moErrorResponse = new MOErrorResponse(mGenericErrorMessage);
        }
        // Only a non-null listener is notified. Otherwise the error is dropped.
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(moErrorResponse);
        }
    }
}
