/*
 * Stand-in for Google Play services (common): not served; names a service a GoogleApiClient
 * connects to.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
