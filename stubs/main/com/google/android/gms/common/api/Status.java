/*
 * Stand-in for Google Play services (common): not served; the status of a finished call.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == ConnectionResult.SUCCESS;
    }
}
