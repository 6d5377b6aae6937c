/*
 * Shows one fuel station from the "fuelstation" intent extra and lets the user pick a pump and an
 * amount in euros before creating a fuel order. onCreate fills the station details, the pump cover
 * flow and the saved amount. onResume shows a first-run safety panel or a location prompt in a
 * shared overlay and starts location updates, which onPause stops. The proceed button needs a
 * known location within range and a valid login. It then calls orderFuel, whose server response
 * feeds startCheckout. A proceed tap made before any location is known is stored in shouldProceed
 * and replayed by newLocationChange.
 */
package com.mividex.mofuel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fivehundredpx.android.blur.BlurringView;
import com.mividex.collection.view.coverFlow.FancyCoverFlow;
import com.mividex.core.BaseActivity;
import com.mividex.core.IntentEnum;
import com.mividex.core.Location.LocationService;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.Price;
import com.mividex.core.api.model.Pump;
import com.mividex.core.api.model.Schedule;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.CoreUtils;
import com.mividex.mofuel.pump.PumpListAdapter;
import com.mividex.mofuel.view.FadeDrawable;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.utils.MyOrderUtils;

/**
 * Acts as the click listener for every button and as a listener for location updates from the
 * shared LocationService.
 */
public class FuelStationInfoActivity extends BaseActivity implements View.OnClickListener, LocationService.OnUpdateLocationChange {


    /**
     * Station read from the intent in onCreate; later code uses it without a null check.
     */
    private FuelStation mFuelStation;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no instance of
     * this screen is alive.
     */
    private static FuelStationInfoActivity sActivity = null;

    private FancyCoverFlow fancyCoverFlow;
    private TextView amountView;
    private Button proceedView;
    private View safetyView;
    private View locationView;
    private View proximityView;
    private View infoContainerView;
    /**
     * Cover flow data: a placeholder at index 0, then the station's pumps in order, so cover flow
     * position p maps to station pump p - 1.
     */
    private final List<Pump> pumps = new ArrayList<>();
    private PumpListAdapter pumpListAdapter;
    /**
     * Starts as the station's first pump; after a selection it is the item at the chosen cover
     * flow position, which can be the placeholder.
     */
    private Pump selectedPump;
    private int numberOfPumps = 0;

    private int pumpNumber = 0;
    /**
     * Amount in euros; it moves in steps of 5 and is replaced in onCreate by the "lastAmount"
     * preference, which also defaults to 25.
     */
    private double mAmount = 25;
    private BlurringView blurringView;

    /**
     * Order returned by prepareOrder; while it is non-null, onBackPressed asks the server to
     * delete the order.
     */
    private FuelOrder fuelOrderWrapper;

    /**
     * True while a proceed tap is waiting for the first location fix.
     */
    private AtomicBoolean shouldProceed;
    /**
     * Becomes true on the first location update and is never reset, so lastLocation stays non-null
     * from then on.
     */
    private AtomicBoolean locationSet;
    private Location lastLocation;


    /**
     * The same value is the upper bound of the amount and the limit on the distance returned by
     * getDistanceToFuelStation.
     */
    private static final int FUEL_STATION_MAX_RANGE=150;

    public static FuelStationInfoActivity getInstance(){
        return sActivity;
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent broadcastToIdeal = new Intent(IntentEnum.ACTION_IDEAL_CALLBACK.getActionString());
        if (intent.getExtras() != null) {
            broadcastToIdeal.putExtras(intent.getExtras());
        }
        sendBroadcast(broadcastToIdeal);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sActivity=null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fuel_station_info);
        sActivity = this;
        safetyView = findViewById(R.id.safetyView);
        locationView = findViewById(R.id.locationView);
        proximityView = findViewById(R.id.proximityView);
        infoContainerView = findViewById(R.id.info_container_view);

        blurringView = (BlurringView) findViewById(R.id.blurring_view);
        blurringView.setBlurredView(findViewById(R.id.viewToBlur));

        mFuelStation = (FuelStation) getIntent().getSerializableExtra("fuelstation");
        findViewById(R.id.route).setOnClickListener(this);

        // Throws if the station has no pump list; with zero pumps selectedPump stays null and
        // proceed does nothing.
        numberOfPumps = mFuelStation.getPumps().size();
        if(numberOfPumps>0)
        {
            selectedPump = mFuelStation.getPumps().get(0);
        }

        View locationOpenButton = findViewById(R.id.open_location);
        locationOpenButton.setOnClickListener(this);

        View closeProxButton = findViewById(R.id.close_proximity);
        closeProxButton.setOnClickListener(this);

        View closeCross = findViewById(R.id.cross_close_proximity);
        closeCross.setOnClickListener(this);

        View closeButton = findViewById(R.id.fuel_station_close);

        ImageView logoView = (ImageView) findViewById(R.id.fuel_station_logo);
        TextView nameView = (TextView) findViewById(R.id.fuel_station_name);
        TextView addressView = (TextView) findViewById(R.id.fuel_station_address);
        TextView openingTimesView = (TextView) findViewById(R.id.fuel_station_opening_times);

        fancyCoverFlow = (FancyCoverFlow) findViewById(R.id.fancyCoverFlow);
        amountView = (TextView) findViewById(R.id.fuel_station_amount);
        ImageView minusView = (ImageView) findViewById(R.id.fuel_station_minus);

        ImageView plusView = (ImageView) findViewById(R.id.fuel_station_plus);
        proceedView = (Button) findViewById(R.id.fuel_station_proceed);
        Button closeSafety = (Button) findViewById(R.id.close_safety);

        loadFuelStationLogo(logoView, mFuelStation);
        loadFuelStationBackground((ImageView) findViewById(R.id.background), mFuelStation);

        nameView.setText(mFuelStation.getName());
        addressView.setText(getFuelStationAddress(mFuelStation));
        openingTimesView.setText(getOpeningTimes(mFuelStation));

        // Shows the default 25 until the saved amount is read further down.
        amountView.setText(getFormattedAmount(mAmount));
        closeSafety.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        minusView.setOnClickListener(this);
        plusView.setOnClickListener(this);
        proceedView.setOnClickListener(this);

        // the first entry is an empty placeholder pump
        pumps.add(new Pump());
        pumps.addAll(mFuelStation.getPumps());
        pumpListAdapter = new PumpListAdapter(pumps, this);
        fancyCoverFlow.setAdapter(pumpListAdapter);

        fancyCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: position 0 is the placeholder, so pumpNumber becomes -1; position 2 is
                // the station's second pump, giving pumpNumber 1.
                selectedPump = pumps.get(position);
                pumpListAdapter.setSelectedPosition(position);
                pumpNumber = position - 1;
                pumpListAdapter.notifyDataSetChanged();
                checkProceed();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        TextView discount = (TextView) findViewById(R.id.fuelstation_discount_message);

        // The message view is hidden when the station has no discount to show.
        if (mFuelStation.showDiscount()) {
            discount.setText(mFuelStation.getDiscountMessage());
            discount.setVisibility(View.VISIBLE);
        } else {
            discount.setVisibility(View.GONE);
        }

        shouldProceed = new AtomicBoolean(false);
        locationSet = new AtomicBoolean(false);

        // Reads the last amount stored by startCheckout, as a whole number of euros, and shows it
        // in place of the default.
        mAmount=(double)MOSettingManager.getInstance(this).getUserSharedPreference().getInt("lastAmount",25);
        amountView.setText(getFormattedAmount(mAmount));

        GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.LOCATION_DETAIL.getName(), mFuelStation.getName(), this);

    }

    /**
     * Proceed is enabled only when the selected pump has both a pump id and a pump number;
     * otherwise it is disabled and drawn gray.
     */
    private void checkProceed(){
        if(selectedPump != null && selectedPump.getPumpId()!=null && selectedPump.getPumpNumber() !=null ){
            proceedView.setEnabled(true);
            proceedView.setBackgroundResource(R.drawable.rounded_blue_button);
        }else{
            proceedView.setEnabled(false);
            proceedView.setBackgroundResource(R.drawable.rounded_gray_button);
        }
    }

    private String getFuelStationAddress(FuelStation fuelStation) {
        return fuelStation.getAddress().getStreet() + ", " + fuelStation.getAddress().getCity();
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so each schedule day must use
     * that numbering to match. If several open schedules match today, the last one wins. If none
     * matches, or none is open, the result is an empty string.
     */
    private String getOpeningTimes(FuelStation fuelStation) {
        String openingTimes = "";
        if (fuelStation.getSchedules() != null) {
            int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            for (Schedule schedule : fuelStation.getSchedules()) {
                if (schedule.getDay() == currentDayOfWeek) {
                    if (schedule.isOpen()) {
                        openingTimes = getString(R.string.fuelingopenfromto, schedule.getFrom(), schedule.getTo());
                    }
                }
            }
        }
        return openingTimes;
    }

    /**
     * Uses only the first media titled "photo". It is loaded at screen size, blurred with radius
     * 14, darkened, and faded in over the current drawable. Load errors and null bitmaps leave the
     * view unchanged.
     */
    private void loadFuelStationBackground(final ImageView view, FuelStation fuelStation) {
        if (fuelStation.getMedias() != null) {
            for (Media media : fuelStation.getMedias()) {
                if (media.getTitle().equals("photo")) {
                    downloadImage(true, media.getUrl(), view.getContext(), new DataLoadListener() {

                        @Override
                        public void onDataLoad(Object object) {
                            if (object != null) {
                                Bitmap bitmap = CoreUtils.blurImage(view.getContext(), (Bitmap) object, 14);
                                bitmap = CoreUtils.overlayWithBlack(bitmap);

                                FadeDrawable.setPlaceholder(view, view.getDrawable());
                                FadeDrawable.setBitmap(view, view.getContext(), bitmap, Picasso.LoadedFrom.NETWORK, false, false);

                                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }

                        }

                        @Override
                        public void onError(Object object) {

                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Uses only the first media titled "logo", loaded at 150 x 150. A null bitmap or an error
     * shows the default gas station icon. With no logo media the layout image stays.
     */
    private void loadFuelStationLogo(final ImageView view, FuelStation fuelStation) {
        if (fuelStation.getMedias() != null) {
            for (Media media : fuelStation.getMedias()) {
                if (media.getTitle().equals("logo")) {
                    downloadImage(false, media.getUrl(), view.getContext(), new DataLoadListener() {

                        @Override
                        public void onDataLoad(Object object) {
                            if (object != null) {
                                view.setImageBitmap((Bitmap) object);
                                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            } else {
                                view.setImageResource(R.drawable.gasstation_icon);
                            }
                        }

                        @Override
                        public void onError(Object object) {
                            view.setImageResource(R.drawable.gasstation_icon);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * doDBCall builds the bitmap and stores any exception message in errorMessage. onPostExecute
     * then calls onError with that message, or onDataLoad with the bitmap. An exception with a
     * null message still ends in onDataLoad with a null bitmap, which both callers above handle.
     * The returned loader has already been started.
     */
    public DataLoader downloadImage(final boolean useScreenDimensions, final String url, final Context mContext, final DataLoadListener listener) {

        DataLoader loader = new DataLoader() {

            @Override
            public Object doDBCall() {
                Bitmap bitmap = null;
                // Default decode size, kept unless screen dimensions are asked for.
                int width = 150;
                int height = 150;
                try {
                    if (useScreenDimensions) {
                        Display display = getWindowManager().getDefaultDisplay();

                        Point size = new Point();
                        display.getSize(size);

                        width = size.x;
                        height = size.y;
                    }

                    bitmap = ImageLoader.getInstance(mContext).getBitmap(url, width, height);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Object object) {
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(object);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        loader.executeAsync();
        return loader;
    }

    private String getFormattedAmount(double amount) {
        // Example: 25.0 becomes BigDecimal 25.0, formatted as euros by MyOrderUtils.
        return MyOrderUtils.getFormattedMoney(getApplicationContext(), BigDecimal.valueOf(amount), "EUR");
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.fuel_station_close) {
            onBackPressed();
            return;
        }

        if (v.getId() == R.id.fuel_station_minus) {

            // Stops once the amount is exactly 10; from 15 one tap gives 10 and further taps do
            // nothing.
            if (mAmount != 10) {
                mAmount -= 5;
                amountView.setText(getFormattedAmount(mAmount));
            }

            return;
        }

        if (v.getId() == R.id.fuel_station_plus) {

            // From 145 a tap gives 150; at 150 the check fails, so 150 is the highest amount.
            if (mAmount < FUEL_STATION_MAX_RANGE) {
                mAmount += 5;
                amountView.setText(getFormattedAmount(mAmount));
            }

            return;
        }

        if (v.getId() == R.id.fuel_station_proceed) {

            if (selectedPump == null) {
                return;
            }

            // The dialog is dismissed on every path below except the wait for a location, where it
            // stays up until the replayed click ends it.
            showProgressDialog();

            if(locationSet.get()){


                // Within range, a missing login opens the login activity and orderFuel runs later
                // from onActivityResult. Out of range, the overlay switches to the proximity
                // panel.
                if(getDistanceToFuelStation(mFuelStation)<FUEL_STATION_MAX_RANGE){
                    if (!MyOrder.getInstance().isValidLogin()) {
                        dismissProgressDialog();
                        startActivityForResult(new Intent(this, MyOrder.getInstance().getLoginActivity()), LOGIN_REQUEST_CODE);
                    } else {
                        orderFuel();
                    }
                }else{
                    dismissProgressDialog();
                    safetyView.setVisibility(View.GONE);
                    locationView.setVisibility(View.GONE);
                    proximityView.setVisibility(View.VISIBLE);

                    infoContainerView.setAlpha(0f);
                    infoContainerView.setVisibility(View.VISIBLE);
                    infoContainerView.animate().alpha(1f).setDuration(200).setListener(null).start();
                }

            }else{
                // no location yet: restart updates and proceed once a location arrives
                configureLocationServices(false);
                configureLocationServices(true);
                shouldProceed.set(true);
            }



            return;
        }

        if (v.getId() == R.id.close_safety) {

            // Fades the overlay out and hides it only after the animation ends, so it stays
            // visible during the 200 ms fade.
            infoContainerView.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    infoContainerView.setVisibility(View.GONE);
                }
            }).start();

            return;
        }

        if (v.getId() == R.id.open_location) {
            // Opens the system location settings; onResume checks the setting again when the user
            // returns.
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(myIntent);
            return;
        }

        if (v.getId() == R.id.close_proximity || v.getId() == R.id.cross_close_proximity) {

            infoContainerView.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    infoContainerView.setVisibility(View.GONE);
                }
            }).start();


            return;
        }

        if (v.getId() == R.id.route) {

            // The station's location string is passed as the directions destination, and the
            // intent targets the maps app component directly.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(
                    "http://maps.google.com/maps?f=d&daddr=" + mFuelStation.getAddress().getLocation()));

            intent.setComponent(new ComponentName(
                    "com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity"));

            startActivity(intent);
            return;
        }

    }

    private static final int LOGIN_REQUEST_CODE = 22345;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Orders only after a successful return from the login screen that was started from the
        // proceed button, and only if the login is now valid.
        if (resultCode == Activity.RESULT_OK && (requestCode == LOGIN_REQUEST_CODE) && MyOrder.getInstance().isValidLogin()) {
            orderFuel();
        }
    }

    /**
     * Clears the steps container before inflating the three steps, so calling it again does not
     * add duplicates. Step i gets the icon and the title and message strings for step i.
     */
    private void setupSafetyView(){

        LinearLayout container = (LinearLayout) safetyView.findViewById(R.id.stepsContainer);
        container.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int i=1; i < 4; i++){
            View v = inflater.inflate(R.layout.safety_step_item, container, false);

            ImageView stepIcon = (ImageView) v.findViewById(R.id.stepIcon);
            TextView stepTitle = (TextView) v.findViewById(R.id.stepTitle);
            TextView stepMessage = (TextView) v.findViewById(R.id.stepMessage);

            switch (i){
                case 1: {
                    stepIcon.setImageResource(R.drawable.ic_hand);
                    stepTitle.setText(getString(R.string.fuelsteponetitle));
                    stepMessage.setText(getString(R.string.fuelsteponemessage));
                }
                break;
                case 2: {
                    stepIcon.setImageResource(R.drawable.ic_station_car);
                    stepTitle.setText(getString(R.string.fuelsteptwotitle));
                    stepMessage.setText(getString(R.string.fuelsteptwomessage));
                }
                break;
                case 3: {
                    stepIcon.setImageResource(R.drawable.ic_nozzle);
                    stepTitle.setText(getString(R.string.fuelstepthreetitle));
                    stepMessage.setText(getString(R.string.fuelstepthreemessage));
                }
                break;
            }

            container.addView(v);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // App data preferences hold the "SafetyShown" flag, so the safety panel appears only on
        // the first resume that finds the flag unset.
        SharedPreferences prefs = MOSettingManager.getInstance(getApplicationContext()).getAppDataPreference();

        setupSafetyView();

        boolean safetyShowing = false;
        if(!prefs.getBoolean("SafetyShown",false)) {
            safetyShowing = true;
            setupSafetyView();
            safetyView.setVisibility(View.VISIBLE);
            locationView.setVisibility(View.GONE);
            proximityView.setVisibility(View.GONE);


            infoContainerView.setAlpha(0f);
            infoContainerView.setVisibility(View.VISIBLE);
            infoContainerView.animate().alpha(1f).setDuration(200).start();

            // commit writes the flag at once, so a quick restart still sees it.
            prefs.edit().putBoolean("SafetyShown",true).commit();
        }

        if(isLocationEnabled(this)) {



            // A visible location panel means location was off before and is now on, for example
            // after returning from settings, so the panel is faded away.
            if(locationView.getVisibility()==View.VISIBLE) {
                infoContainerView.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        infoContainerView.setVisibility(View.GONE);
                    }
                }).start();
            }
            configureLocationServices(true);
        }else{

            // The location prompt is shown only when the container is not already fully opaque
            // and the safety steps are not being shown on this resume.
            if (!safetyShowing && infoContainerView.getAlpha()<1f) {
                locationView.setVisibility(View.VISIBLE);
                safetyView.setVisibility(View.GONE);
                proximityView.setVisibility(View.GONE);

                infoContainerView.setAlpha(0f);
                infoContainerView.setVisibility(View.VISIBLE);
                infoContainerView.animate().alpha(1f).setDuration(200).setListener(null).start();
            }
        }

        // Runs last so the button reflects the current selectedPump each time the screen resumes.
        checkProceed();

    }

    /**
     * Adding registers this activity as listener and starts normal and quick updates. Removing
     * unregisters it and stops both in the reverse order.
     */
    private void configureLocationServices(boolean add){

        if(add) {
            CoreUtils.getLocationService().addOnUpdateLocationChangeListener(this);
            CoreUtils.getLocationService().turnOnLocationUpdate(this);
            CoreUtils.getLocationService().turnOnQuickLocationUpdate(this);
        }else{
            CoreUtils.getLocationService().removeOnUpdateLocationChangeListener(this);
            CoreUtils.getLocationService().turnOffQuickLocationUpdate(this);
            CoreUtils.getLocationService().turnOffLocationUpdate(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates while in the background; locationSet and lastLocation keep their last
        // values.
        configureLocationServices(false);
    }







    /**
     * Sends the amount in cents: 25 euros is sent as 2500. On success the response amount is
     * converted back, so 2500 becomes 25.0 for the order total. The order id is used as both
     * number and id, and checkout starts. On failure the error screen opens with the same station.
     */
    private void orderFuel() {

        GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.SELECT_PAYMENT.getName(), "", this);

        //first create an fuel order
        ApiManager.getInstance().getFuelDAO().prepareOrder(mFuelStation.getStationId(), selectedPump.getPumpId(), (int) mAmount * 100, new Response.Listener<FuelOrder>() {
            @Override
            public void onResponse(FuelOrder response) {
                // Storing the response here also means a later back press asks the server to
                // delete the order.
                fuelOrderWrapper = response;
                fuelOrderWrapper.setStation(mFuelStation);
                fuelOrderWrapper.setPump(selectedPump);

                Order order = new Order();
                Price total = new Price();
                Double amountDouble = (double) fuelOrderWrapper.getAmount() / 100.0;
                total.setAmount(amountDouble);
                order.setTotal(total);

                order.setOrderNumber(fuelOrderWrapper.getOrderId());
                order.setId(fuelOrderWrapper.getOrderId());

                startCheckout(order);
                dismissProgressDialog();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                Intent intent = new Intent(FuelStationInfoActivity.this, FuelErrorActivity.class);
                intent.putExtra("fuelstation", mFuelStation);
                startActivity(intent);
            }
        }, this);

    }

    @Override
    public void onBackPressed() {

        // Only an order prepared by orderFuel triggers the delete request and the close event.
        if (fuelOrderWrapper != null) {
            ApiManager.getInstance().getFuelDAO().deleteOrder(null, null, this);
            GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.CLOSE_STATION.getName(), AnalyticsEventAction.CLOSE_STATION.getName(), this);
        }
        super.onBackPressed();

    }

    /**
     * Saves the total as whole euros (25.0 becomes 25) for the next onCreate. It then resets the
     * checkout manager so no earlier cart stays, and fills cart, pump number and fuel order before
     * startCheckout uses them.
     */
    private void startCheckout(Order order) {

        MOSettingManager.getInstance(this).getUserSharedPreference().edit().putInt("lastAmount", order.getTotal().getAmount().intValue()).commit();
        FuelCheckoutManager.resetCheckoutManager();
        FuelCheckoutManager.getInstance().setShoppingCart(order);
        FuelCheckoutManager.getInstance().setPumNumber(selectedPump.getPumpNumber());
        FuelCheckoutManager.getInstance().setFuelOrder(fuelOrderWrapper);
        FuelCheckoutManager.getInstance().startCheckout(this);

    }

    /**
     * From KitKat on, a missing LOCATION_MODE setting leaves locationMode at 0, which equals
     * LOCATION_MODE_OFF, so it counts as disabled. Older versions count location as on when any
     * allowed provider is listed.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }


    }




    /**
     * Needs lastLocation, so it is only called after locationSet is true. Example: a location
     * string "52.37,4.89" gives fuelLat 52.37 and fuelLon 4.89. The rounded result is compared
     * with FUEL_STATION_MAX_RANGE.
     */
    private long getDistanceToFuelStation(FuelStation fuelStation){

        Double lat = lastLocation.getLatitude();
        Double lon = lastLocation.getLongitude();

        // station location is stored as "lat,lon"
        String[] fuelLatLon = fuelStation.getAddress().getLocation().split(",");
        Double fuelLat = Double.parseDouble(fuelLatLon[0]);
        Double fuelLon = Double.parseDouble(fuelLatLon[1]);

        long distanceInMeters = Math.round(CoreUtils.getHaversineDistance(lat, fuelLat, lon, fuelLon, 0, 0));

        return distanceInMeters;
    }

    @Override
    public void newLocationChange(Location location) {
        // Location is stored before the flag is set, so a replayed click always finds lastLocation
        // set.
        lastLocation=location;
        locationSet.set(true);
        if(shouldProceed.get()){
            // performClick runs the proceed branch at once with locationSet now true, so it does
            // not set shouldProceed again; clearing it afterwards stops later updates from
            // ordering twice.
            findViewById(R.id.fuel_station_proceed).performClick();
            shouldProceed.set(false);
        }
    }

    @Override
    public void gpsStatusChanged() {

    }
}
