/*
 * Tracks one press at a time in the pressed field. A down inside the image starts it; leaving the
 * bounds or a cancel ends it without a click; an up ends it with a click only if the finger is
 * still inside. Subclasses receive the click in onClickConfirmed together with the marker last
 * passed to setMarker, which is null if setMarker was never called.
 */
package com.mividex.mofuel.map;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a button inside a marker's info window: shows the pressed image while the
 * button is held and reports a click, with the marker, when it is released over the button.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private final ImageView view;
    private final Drawable imageNormal;
    private final Drawable imagePressed;
    private Marker marker;
    private boolean pressed = false;

    public OnInfoWindowElemTouchListener(ImageView view, Drawable imageNormal, Drawable imagePressed) {
        this.view = view;
        this.imageNormal = imageNormal;
        this.imagePressed = imagePressed;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The event coordinates are taken as relative to the image, so the press area is the
        // image's own width and height, edges included.
        boolean inside = 0 <= event.getX() && event.getX() <= view.getWidth()
                && 0 <= event.getY() && event.getY() <= view.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (inside) {
                    startPress();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inside) {
                    endPress();
                }
                break;
            case MotionEvent.ACTION_UP:
                // endPress runs first, so the normal image comes back even when the finger is
                // lifted outside. Moving back inside after leaving does not restart the press.
                if (endPress() && inside) {
                    onClickConfirmed(view, marker);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endPress();
                break;
        }
        return true;
    }

    private void startPress() {
        if (!pressed) {
            pressed = true;
            view.setImageDrawable(imagePressed);
        }
    }

    private boolean endPress() {
        if (pressed) {
            pressed = false;
            view.setImageDrawable(imageNormal);
            return true;
        }
        return false;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
