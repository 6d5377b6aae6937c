package com.mividex.core.helper;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes a blurred copy of a bitmap, for use as a background.
 */
public class BlurBuilder {

    private static final float SCALE = 0.25f;

    private static final int RADIUS = 6;

    private static final int PASSES = 3;

    /**
     * Returns a blurred copy at a quarter of the size (it is meant to be stretched), or null for a
     * null image.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        if (image == null) {
            return null;
        }
        int width = Math.max(1, Math.round(image.getWidth() * SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * SCALE));
        Bitmap small = Bitmap.createScaledBitmap(image, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < PASSES; pass++) {
            boxBlur(pixels, buffer, width, height, 1, width);
            boxBlur(buffer, pixels, height, width, width, 1);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel with its RADIUS neighbours along one direction. {@code step} is the
     * distance between neighbours in the array, {@code lineStep} the distance between lines.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                int n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int pixel = in[start + k * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    n++;
                }
                out[start + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
