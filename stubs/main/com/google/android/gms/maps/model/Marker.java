/*
 * Stand-in for Google Play services maps: not served; a marker on a map, taken from its options
 * when it was added (later changes to the options do not reach it).
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private boolean visible = true;
    private boolean infoWindowShown;
    private final java.util.List<Marker> shownOn;

    /**
     * shownOn is the marker list of the map that shows this marker; remove() takes it off.
     */
    public Marker(MarkerOptions options, java.util.List<Marker> shownOn) {
        this.shownOn = shownOn;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        shownOn.remove(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /**
     * Kept by the map as it shows and hides this marker's info window.
     */
    public void setInfoWindowShown(boolean infoWindowShown) {
        this.infoWindowShown = infoWindowShown;
    }
}
