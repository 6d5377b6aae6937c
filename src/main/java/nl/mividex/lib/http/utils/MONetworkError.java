/*
 * An error response for network failures that can carry the originating Volley error. The
 * message-only constructor leaves volleyError null.
 */
package nl.mividex.lib.http.utils;

import com.android.volley.VolleyError;

public class MONetworkError extends MOErrorResponse {

    public final VolleyError volleyError;

    public MONetworkError(String message) {
        super(message);
        volleyError = null;
    }

    public MONetworkError(VolleyError vError) {
        super(vError.getMessage());
        volleyError = vError;
    }
}
