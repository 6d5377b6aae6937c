/*
 * Shows a running fueling session for the pump number passed in the intent and polls the order's
 * status until the backend reports an outcome. The intent supplies the Order whose id is polled
 * and the FuelOrder whose station provides the background photo. That station is later copied onto
 * the finished order. Polling is a chain of background threads started from onResume. The polling
 * flag keeps a resume from starting a second chain, and destroyed stops the chain from acting once
 * the screen is gone. On success the receipt opens only while the app is in the foreground; a
 * failure or refund opens the error screen.
 */
package com.mividex.mofuel.session;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.BaseActivity;
import com.mividex.core.Foreground;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Order;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.CoreUtils;
import com.mividex.mofuel.FuelCheckoutManager;
import com.mividex.mofuel.FuelErrorActivity;
import com.mividex.mofuel.R;
import com.mividex.mofuel.view.FadeDrawable;
import com.squareup.picasso.Picasso;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;

public class FuelSessionActivity extends BaseActivity implements View.OnClickListener{
    private TextView title;
    private Order order;
    private FuelOrder fuelOrder;
    private FuelOrder oldOrder;
    private boolean polling;
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are required: fuelOrder is dereferenced below for its station, and order's
        // id is read on every poll.
        order = (Order) getIntent().getSerializableExtra("orderObject");
        fuelOrder = (FuelOrder) getIntent().getSerializableExtra("fuelOrder");
        // Keeps the FuelOrder from the intent so showReceipt can take its station.
        oldOrder = fuelOrder;
        String pumpNumber = getIntent().getStringExtra("pump_number");

        // The feature request has to come before setContentView, which adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fuel_session);
        loadFuelStationBackground((ImageView) findViewById(R.id.background), fuelOrder.getStation());
        title = (TextView) findViewById(R.id.title);
        // The pump number fills a format argument of the title and is also shown large on its own.
        title.setText(getString(R.string.fuelingstarttitle, pumpNumber));
        TextView largeNUmber = (TextView) findViewById(R.id.fuel_station_pump_number);
        largeNUmber.setText(pumpNumber);
        findViewById(R.id.abort).setOnClickListener(this);
        GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.SESSION.getName(), "", this);
        MyOrder.getInstance().updateConfiguration(null, null, this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts on resume unless a chain is still running.
        if (!polling) {
            // The flag is set before the chain starts. It is cleared in just two places: on a
            // request error, and when success arrives while the app is in the background. Either
            // way, the next onResume starts a fresh chain.
            polling = true;
            poolForPumpStatus(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super so that a response arriving after destruction is dropped at the check
        // in the response listener.
        destroyed = true;
        super.onDestroy();
    }

    private void loadFuelStationBackground(final  ImageView view, FuelStation fuelStation) {
        if(fuelStation.getMedias() != null) {
            for(Media media : fuelStation.getMedias()) {
                // Only the first media titled "photo" is used; the break stops after starting one
                // download.
                if(media.getTitle().equals("photo")) {
                    downloadImage(media.getUrl(), view.getContext(), new DataLoadListener() {
                        @Override
                        public void onDataLoad(Object result) {
                            if(result != null) {
                                Bitmap blurred = CoreUtils.blurImage(view.getContext(), (Bitmap) result, 14);
                                blurred = CoreUtils.overlayWithBlack(blurred);
                                FadeDrawable.setPlaceholder(view, view.getDrawable());
                                FadeDrawable.setBitmap(view, view.getContext(), blurred, Picasso.LoadedFrom.NETWORK, false, false);

                                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                        @Override
                        public void onError(Object errorMessage) {}
                    });
                    break;
                }
            }
        }
    }

    /**
     * Same loader as on the aborted screen: the bitmap is fetched at display size, and a non-empty
     * errorMessage routes to onError instead of onDataLoad.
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

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.abort) {
            // The abort screen receives the current fuel order; starting it does not stop the
            // polling chain.
            Intent intent = new Intent(IntentEnum.ACTION_FUEL_ABORT.getActionString());
            intent.putExtra("fuel_order", fuelOrder);
            startActivity(intent);
        }
    }


    /**
     * Each cycle starts a new thread that sleeps 5000 ms and then requests the order by id.
     * SUCCEEDED leads to the receipt. FAILED or REFUNDED leads to the error screen. Any other
     * status, or a null response, starts another cycle, so checks come about every 5 seconds plus
     * request time. Status codes are compared ignoring case. Once the screen is destroyed, an
     * answer is ignored and no cycle follows.
     */
    public void poolForPumpStatus(final Context mContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only cuts the wait short; the request is still sent.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The next cycle is chained from this response listener, so each chain has at most
                // one request in flight.
                ApiManager.getInstance().getFuelDAO().getFuelOrder(order.getId(), new Response.Listener<FuelOrder>() {
                    @Override
                    public void onResponse(final FuelOrder response) {
                        if(destroyed) {
                            return;
                        }
                        if(response != null && response.getStatusCode().equalsIgnoreCase("SUCCEEDED")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Foreground is initialised before it is queried. If the app
                                    // is in the background, no receipt is shown and polling is
                                    // cleared, which ends this chain.
                                    Foreground.init(getApplication());
                                    if(Foreground.get(mContext).isForeground()) {
                                        showReceipt(response);
                                    } else {
                                        polling = false;
                                    }
                                }
                            });
                        } else if(response != null
                                && (
                                   response.getStatusCode().equalsIgnoreCase("FAILED")
                                || response.getStatusCode().equalsIgnoreCase("REFUNDED")
                                )
                        ) {

                            // The error screen gets a fixed payment error message and the station
                            // from the intent's fuel order, then this screen closes.
                            Intent intent = new Intent(FuelSessionActivity.this, FuelErrorActivity.class);
                            intent.putExtra("errorMessage", getString(R.string.fuelpaymenterror));
                            intent.putExtra("fuelstation", fuelOrder.getStation());
                            startActivity(intent);
                            finish();
                        } else {
                            // A repeat starts a new thread with its own 5-second wait, rather than
                            // looping in the current one.
                            poolForPumpStatus(mContext);

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A request error ends the chain; clearing polling lets the next onResume
                        // start over, and the message is passed to onError.
                        polling = false;
                        onError(error.getMessage());
                    }
                }, FuelSessionActivity.this);
            }
        }).start();

    }
    /**
     * Puts the station of the starting order onto the polled order, then stores it in
     * FuelCheckoutManager for the share screen. The intent carries only the order id and a flag to
     * open the details view. finish removes this screen from the back stack.
     */
    public void showReceipt(FuelOrder finishedOrder) {
        finishedOrder.setStation(oldOrder.getStation());
        FuelCheckoutManager.getInstance().setFuelOrder(finishedOrder);
        Intent intent = new Intent(IntentEnum.ACTION_FUEL_SHARE.getActionString());
        intent.putExtra("showDetailsScreen", true);
        intent.putExtra("id", order.getId());
        startActivity(intent);
        finish();
    }
}
