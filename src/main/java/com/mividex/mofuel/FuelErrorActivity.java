/*
 * Shows a fuel error screen where an optional message from the intent replaces the default title.
 * When a station is passed, its photo is downloaded, blurred, darkened and set as the background.
 * Tapping abort finishes the activity, and every launch logs a fuel error analytics event.
 * loadFuelStationBackground picks the station's photo media and hands its URL to downloadImage,
 * which fetches the bitmap on a DataLoader and reports back to a listener.
 */
package com.mividex.mofuel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.core.BaseActivity;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Media;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.CoreUtils;
import com.mividex.mofuel.view.FadeDrawable;
import com.squareup.picasso.Picasso;

import nl.mividex.lib.image.ImageLoader;

public class FuelErrorActivity extends BaseActivity {
    private TextView title, message;
    private FuelStation mFuelStation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fuel_error);
        title = (TextView) findViewById(R.id.title);
        message = (TextView) findViewById(R.id.message);

        // Optional; without a station the background stays as the layout sets it.
        mFuelStation = (FuelStation) getIntent().getSerializableExtra("fuelstation");

        String errorMessage = getIntent().getStringExtra("errorMessage");
        // When a message is given, the generic title is hidden and the message is shown; otherwise
        // the layout's own visibility is kept.
        if (errorMessage != null) {
            title.setVisibility(View.GONE);
            message.setVisibility(View.VISIBLE);
            message.setText(errorMessage);
        }

        findViewById(R.id.fuel_session_abort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FuelErrorActivity.this.finish();
            }
        });

        if (mFuelStation != null) {
            loadFuelStationBackground((ImageView) findViewById(R.id.background), mFuelStation);
        }

        // Logged on every creation, including when the activity is recreated, with an empty label.
        GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.ERROR.getName(), "", this);
    }


    /**
     * Load background image for the fuel station.
     *
     * @param view        imageview to put the bitmap into.
     * @param fuelStation object to load the background for.
     */
    private void loadFuelStationBackground(final ImageView view, FuelStation fuelStation) {
        if (fuelStation.getMedias() != null) {
            for (Media media : fuelStation.getMedias())
                if (media.getTitle().equals("photo")) {
                    downloadImage(true, media.getUrl(), view.getContext(), new DataLoadListener() {
                        @Override
                        public void onDataLoad(Object result) {
                            // A null bitmap leaves the background unchanged; otherwise the photo
                            // is blurred, overlaid with black and shown center-cropped.
                            if (result != null) {
                                Bitmap blurred = CoreUtils.blurImage(view.getContext(), (Bitmap) result, 14);
                                blurred = CoreUtils.overlayWithBlack(blurred);
                                FadeDrawable.setPlaceholder(view, view.getDrawable());
                                FadeDrawable.setBitmap(view, view.getContext(), blurred, Picasso.LoadedFrom.NETWORK, false, false);
                                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }

                        // Download errors are ignored, which leaves the current background in
                        // place.
                        @Override
                        public void onError(Object errorMessage) {
                        }
                    });
                    return;
                }
        }
    }

    /**
     * Starts the download at once and returns the loader. The listener gets the bitmap or the
     * error in onPostExecute, and with a null listener the result is dropped.
     */
    public DataLoader downloadImage(final boolean useScreenDimensions, final String url, final Context mContext, final DataLoadListener listener) {
        DataLoader loader = new DataLoader() {
            @Override
            public Object doDBCall() {
                Bitmap bitmap = null;
                // Default target size when screen dimensions are not requested; with them, a 1080
                // by 1920 display requests a 1080 by 1920 bitmap.
                int width = 150, height = 150;
                try {
                    if (useScreenDimensions) {
                        final Display display = getWindowManager().getDefaultDisplay();
                        final Point size = new Point();
                        display.getSize(size);
                        width = size.x;
                        height = size.y;
                    }
                    bitmap = ImageLoader.getInstance(mContext).getBitmap(url, width, height);
                } catch (Exception e) {
                    // Any failure is recorded instead of thrown, and the null bitmap is still
                    // returned.
                    errorMessage = e.getMessage();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener != null) {
                    // A non-empty error takes precedence over the result, so onError is called
                    // whenever doDBCall recorded a message.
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
