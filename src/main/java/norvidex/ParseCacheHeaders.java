/*
 * Pluggable hook that turns a Volley network response into its cache entry.
 */
package norvidex;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

public interface ParseCacheHeaders {

    Cache.Entry parseCacheHeaders(NetworkResponse response);
}
