/*
 * Decodes a barcode from a cropped rectangle of a YUV luminance frame on a new background thread,
 * then hands the text back to the thread that built the decoder. The result is published only
 * through a Handler post, so isDone and getResultText are meant to be polled from that
 * constructing thread. A null result text after done means nothing was found.
 */
package com.mividex.core.helpers;

import android.os.Handler;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Helper Class for Barcode Decoding
 */
public class BarcodeDecoder {

    private final Handler handler;
    private final MultiFormatReader reader;
    private final byte[] data;
    private final int dataWidth;
    private final int dataHeight;
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final Thread thread;

    private boolean done;
    private String resultText;

    /**
     * Runs on the worker thread; a NotFoundException just leaves result null rather than ending
     * the run.
     */
    private final Runnable threadRunnable = new Runnable() {
        @Override
        public void run() {
            final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, left, top, width, height, false);
            final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result result = null;

            try {
                result = reader.decodeWithState(bitmap);
            } catch (NotFoundException e) {
                // no op
            }

            // Clears the reader's decoding state after each attempt, found or not, before the next
            // decode.
            reader.reset();
            // Posting, not setting fields here, makes resultText and done change only on the
            // handler's thread.
            handler.post(new ResultRunnable(result == null ? null : result.getText()));
        }
    };

    public BarcodeDecoder(MultiFormatReader reader, byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        this.reader = reader;

        // Copies the frame so the caller may refill its buffer while decoding runs.
        if (data != null)
            this.data = data.clone();
        else
            this.data = null;

        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;

        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one.
        handler = new Handler();
        thread = new Thread(this.threadRunnable);
    }

    public boolean isDone() {
        return this.done;
    }

    public String getResultText() {
        return this.resultText;
    }

    /**
     * The thread can be started only once; a second call throws IllegalThreadStateException.
     */
    public void execute() {
        this.thread.start();
    }

    private class ResultRunnable implements Runnable {

        private final String text;

        public ResultRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            // Text is set before done, so a poller that sees done true reads the final text.
            resultText = text;
            done = true;
        }
    }
}
