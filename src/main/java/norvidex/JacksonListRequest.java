/*
 * Volley GET request that turns a JSON response body into a typed list through
 * JsonUtils.parseJsonList, guided by a Jackson TypeReference. The constructors differ only in
 * whether a request body and a custom cache-header parser are passed, and a missing one goes to
 * the parent as null. parseNetworkResponse first builds the cache entry. It then either returns
 * the object held in MobHttpVolley's cache under this url, or parses the raw bytes, turning any
 * Jackson or IO failure into a Volley ParseError.
 */
package norvidex;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

public class JacksonListRequest<T> extends JacksonRequest<T> {

    /**
     * Carries the full generic target type, such as a list of a model class, which type erasure
     * would otherwise hide from Jackson at runtime.
     */
    private final TypeReference typeReference;

    public JacksonListRequest(Context ctx, String url, TypeReference typeReference, Map<String, String> header, Response.Listener<T> listener, Response.ErrorListener errorListener, ParseCacheHeaders cacheHeaderParser) {
        super(ctx, Method.GET, url, null, header, listener, errorListener, cacheHeaderParser);
        this.typeReference = typeReference;
    }

    public JacksonListRequest(Context ctx, String url, String requestBody, TypeReference typeReference, Map<String, String> header, Response.Listener<T> listener, Response.ErrorListener errorListener, ParseCacheHeaders cacheHeaderParser) {
        super(ctx, Method.GET, url, requestBody, header, listener, errorListener, cacheHeaderParser);
        this.typeReference = typeReference;
    }

    public JacksonListRequest(Context ctx, String url, String requestBody, TypeReference typeReference, Map<String, String> header, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(ctx, Method.GET, url, requestBody, header, listener, errorListener, null);
        this.typeReference = typeReference;
    }

    public JacksonListRequest(Context ctx, String url, TypeReference typeReference, Map<String, String> header, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(ctx, Method.GET, url, null, header, listener, errorListener, null);
        this.typeReference = typeReference;
    }

    @SuppressWarnings("unchecked") @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Cache.Entry cacheEntry;

        // A parser given to the constructor takes precedence; with null, Volley's standard
        // HttpHeaderParser builds the entry.
        if (cacheParser != null) {
            cacheEntry = cacheParser.parseCacheHeaders(response);
        } else {
            cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        }
        Response result;
        // Needs both the cacheHit flag and a non-null cache entry for this url; if the entry is
        // gone, the body is parsed instead. Either way the same cacheEntry metadata is attached.
        if (cacheHit && MobHttpVolley.getInstance(context, null).getCache().get(url) != null) {
            result = Response.success((T) MobHttpVolley.getInstance(context, null).getCache().get(url), cacheEntry);
        } else {

            try {
                // The raw response bytes are wrapped in a stream for parseJsonList.
                ByteArrayInputStream bais = new ByteArrayInputStream(response.data);
                result = Response.success((T) JsonUtils.parseJsonList(bais, typeReference), cacheEntry);
            } catch (JsonParseException e) {
                // All three catch branches produce the same ParseError, so the error listener sees
                // one failure type with the original exception as its cause.
                result = Response.error(new ParseError(e));
            } catch (JsonMappingException e) {
                result = Response.error(new ParseError(e));
            } catch (IOException e) {
                result = Response.error(new ParseError(e));
            }
        }
        return result;
    }
}
