/*
 * Shows the screen for an aborted fueling session, with a button that just closes it. The order is
 * read from the shared FuelCheckoutManager, so one must be stored there before this activity
 * starts. The first station media titled "photo" is downloaded at screen size, then blurred,
 * darkened and handed to FadeDrawable as the background. A failed download goes to an empty
 * handler and leaves the layout's own background in place.
 */
package com.mividex.mofuel.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.mividex.core.BaseActivity;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Media;
import com.mividex.core.utils.CoreUtils;
import com.mividex.mofuel.FuelCheckoutManager;
import com.mividex.mofuel.R;
import com.mividex.mofuel.view.FadeDrawable;
import com.squareup.picasso.Picasso;

import nl.mividex.lib.image.ImageLoader;

public class FuelSessionAbortedActivity extends BaseActivity {
    private FuelOrder fuelOrder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects a feature
        // request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fuel_session_aborted);
        // The order comes only from the checkout manager; nothing is read from the intent.
        fuelOrder =FuelCheckoutManager.getInstance().getFuelOrder();
        loadFuelStationBackground((ImageView) findViewById(R.id.background), fuelOrder.getStation());
        findViewById(R.id.fuel_session_abort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadFuelStationBackground(final  ImageView view, FuelStation fuelStation) {
        if(fuelStation.getMedias() != null) {
            for(Media media : fuelStation.getMedias()) {
                if(media.getTitle().equals("photo")) {
                    downloadImage(media.getUrl(), view.getContext(), new DataLoadListener() {
                        @Override
                        public void onDataLoad(Object result) {
                            if(result != null) {
                                Bitmap blurred = CoreUtils.blurImage(view.getContext(), (Bitmap) result, 14);
                                blurred = CoreUtils.overlayWithBlack(blurred);
                                FadeDrawable.setPlaceholder(view, view.getDrawable());
                                FadeDrawable.setBitmap(view, view.getContext(), blurred, Picasso.LoadedFrom.NETWORK, false, false);

                                // CENTER_CROP makes the screen-sized bitmap cover the view,
                                // cropping any overflow when the aspect ratios differ.
                                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                        @Override
                        public void onError(Object errorMessage) {}
                    });
                    // The break limits this to the first matching media, so at most one download
                    // starts.
                    break;
                }
            }
        }
    }

    /**
     * doDBCall fetches the bitmap sized to the display's pixel dimensions and stores any
     * exception's message in errorMessage. onPostExecute calls onError when errorMessage is
     * non-empty and onDataLoad otherwise. An exception whose message is null therefore ends in
     * onDataLoad(null), which the caller above ignores.
     */
    public DataLoader downloadImage(final String url, final Context mContext, final DataLoadListener listener) {
         DataLoader loader = new DataLoader() {
            @Override
            public Object doDBCall() {
                Bitmap bitmap = null;
                try {
                    Display display = getWindowManager().getDefaultDisplay();
                    android.graphics.Point size = new android.graphics.Point();
                    display.getSize(size);
                    int width = size.x;
                    int height = size.y;
                    bitmap = ImageLoader.getInstance(mContext).getBitmap(url, width, height);
                } catch (Exception e) {
                    errorMessage =e.getMessage();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

}
