/*
 * Stand-in for Google Play services (wearable): not served; a device on the watch link.
 */
package com.google.android.gms.wearable;

public interface Node {

    String getId();
}
