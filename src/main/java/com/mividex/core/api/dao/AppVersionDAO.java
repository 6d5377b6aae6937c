/*
 * Declares the SDK and app version checks. Each method reports its result through a Volley success
 * listener or error listener instead of returning it.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response;
import com.mividex.core.api.model.SDKVersion;
import com.mividex.core.api.model.VersionStatus;

/*
To check version of SDK and App
 */

public interface AppVersionDAO {

    void versionCheckSDK(Response.Listener<SDKVersion> listener, Response.ErrorListener errorListener,Context context);
    void versionCheckAPI(Context context, String applicationName, String deviceType, Response.Listener<VersionStatus> listener, Response.ErrorListener errorListener);

}
