/*
 * Stand-in for Google Play services (wearable): not served; a message that came over the watch
 * link.
 */
package com.google.android.gms.wearable;

public interface MessageEvent {

    String getPath();

    byte[] getData();
}
