package com.mividex.core.helpers;

import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;

import java.util.List;

/**
 * Opens the back camera and fits its preview to the display.
 */
public class CameraHelper {

    /**
     * Opens the first back-facing camera, or the first camera when there is none. Returns null
     * when the device has no camera; throws RuntimeException when the camera is in use.
     */
    public static Camera open() {
        if (Camera.getNumberOfCameras() == 0) {
            return null;
        }
        return Camera.open(getCameraId());
    }

    /**
     * Turns the preview to match the display rotation and returns the rotation in degrees
     * (0, 90, 180 or 270) between the camera image and the screen.
     */
    public static int initOrientation(Camera camera, Display display) {
        int degrees = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraId(), info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        return result;
    }

    /**
     * Picks the supported preview size whose shape is closest to width x height, the one
     * closest in area among equally shaped sizes, and sets it on the camera.
     */
    public static void setBestPreviewSize(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0) {
            return;
        }
        double targetRatio = (double) width / height;
        long targetArea = (long) width * height;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        long bestAreaDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            long areaDiff = Math.abs((long) size.width * size.height - targetArea);
            if (ratioDiff < bestRatioDiff - 0.01
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && areaDiff < bestAreaDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
    }

    private static int getCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }
}
