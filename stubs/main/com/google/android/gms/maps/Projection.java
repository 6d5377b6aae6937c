/*
 * Stand-in for Google Play services maps: not served. Web Mercator for the camera as it is: the
 * world (latitudes up to 85.05) is 256 dp wide at zoom 0 and doubles with each zoom level, and the camera target sits in
 * the middle of the map view less its padding.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final double centerX;
    private final double centerY;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        targetX = worldX(camera.target);
        targetY = worldY(camera.target);
        left = padding[0];
        top = padding[1];
        right = width - padding[2];
        bottom = height - padding[3];
        centerX = (left + right) / 2.0;
        centerY = (top + bottom) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + worldX(location) - targetX), (int) Math.round(centerY + worldY(location) - targetY));
    }

    LatLng fromScreenLocation(double x, double y) {
        double worldX = targetX + x - centerX;
        double worldY = targetY + y - centerY;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
        return new LatLng(latitude, worldX / worldSize * 360 - 180);
    }

    /**
     * Null while the map view has no size yet.
     */
    public VisibleRegion getVisibleRegion() {
        if (right <= left || bottom <= top) {
            return null;
        }
        return new VisibleRegion(fromScreenLocation(left, bottom), fromScreenLocation(right, top));
    }

    private double worldX(LatLng location) {
        return (location.longitude + 180) / 360 * worldSize;
    }

    private double worldY(LatLng location) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, location.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
