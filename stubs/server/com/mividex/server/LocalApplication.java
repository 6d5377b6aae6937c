package com.mividex.server;

import android.content.Context;

import com.mividex.app.MyOrderApplication;

/**
 * The host's part for runs on this machine: starts the server replacement once and, before the app starts, stores
 * it as the chosen API environment (the network_preff "environmentName" setting that the environment screen
 * writes), as a user who chose that environment would have.
 */
public class LocalApplication extends MyOrderApplication {

    private static ApiServer server;

    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = new ApiServer(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            server.start();
        }
        return server;
    }

    @Override
    public void onCreate() {
        getSharedPreferences("network_preff", Context.MODE_PRIVATE).edit()
                .putString("environmentName", server().getBaseUrl()).commit();
        super.onCreate();
    }
}
