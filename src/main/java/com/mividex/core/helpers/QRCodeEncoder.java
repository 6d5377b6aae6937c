package com.mividex.core.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a barcode image in any format ZXing can write (QR_CODE, CODE_128, EAN_13, ...).
 */
public class QRCodeEncoder {

    /**
     * The only content type: the data is encoded as it is.
     */
    private static final String TEXT_TYPE = "TEXT_TYPE";

    private final String contents;
    private final BarcodeFormat format;
    private final int width;
    private final int height;

    /**
     * @param data   the text to encode
     * @param bundle unused for text content
     * @param type   the content type; only "TEXT_TYPE" is supported
     * @param format a {@link BarcodeFormat} name, e.g. "CODE_128"
     * @param width  wanted image width in pixels; the barcode's own width is used when larger
     * @param height wanted image height in pixels; the barcode's own height is used when larger
     * @throws IllegalArgumentException for another type or an unknown format name
     */
    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int width, int height) {
        if (!TEXT_TYPE.equals(type)) {
            throw new IllegalArgumentException("Unsupported content type: " + type);
        }
        this.contents = data;
        this.format = BarcodeFormat.valueOf(format);
        this.width = width;
        this.height = height;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = null;
        if (!Charset.forName("ISO-8859-1").newEncoder().canEncode(contents)) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
