package norvidex.utils;

import java.io.IOException;

import nl.mividex.lib.app.MyOrder;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sets the app's User-Agent (name/version-code) on every request of the OkHttp client.
 */
public class UserAgentInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request()
                                  .newBuilder()
                                  .header("User-Agent", MyOrder.getInstance().getUserAgentString())
                                  .build());
    }
}
