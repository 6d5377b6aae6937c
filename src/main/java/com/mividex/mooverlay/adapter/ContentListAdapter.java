/*
 * Binds a mixed list of overlay model objects to RecyclerView rows: getItemViewType maps each
 * item's class to a view-type constant, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the row and routes its clicks to the OverlayClickListener given at
 * construction. Start-parking rows request parking info asynchronously and use isBoundTo to drop
 * replies for rows that were rebound in the meantime. Fuel logos are downloaded through
 * downloadImage and checked against a view tag. Each stop-parking bind starts two countdown
 * timers, which onViewRecycled cancels. The adapter keeps the list reference it was given and
 * reads it by position, so callers that change the list must send the matching notify calls.
 */
package com.mividex.mooverlay.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.NearbyLocation;
import com.mividex.core.api.model.ParkingInfo;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.ParkingTariff;
import com.mividex.core.api.model.Schedule;
import com.mividex.core.api.model.TariffPrice;
import com.mividex.core.api.utils.Log;
import com.mividex.core.timer.CountDownChangeListener;
import com.mividex.core.timer.MOCountDownProgressBarTimer;
import com.mividex.core.timer.MOCountDownTimer;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.HoricaUtils;
import com.mividex.mooverlay.R;
import com.mividex.mooverlay.model.MOAHomeOverlayFuel;
import com.mividex.mooverlay.model.MOAHomeOverlayHeader;
import com.mividex.mooverlay.model.MOAHomeOverlayLocationServices;
import com.mividex.mooverlay.model.MOAHomeOverlayShop;
import com.mividex.mooverlay.model.MOAHomeOverlayStartParking;
import com.mividex.mooverlay.model.MOAHomeOverlayStopParking;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.utils.MyOrderUtils;

public class ContentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    /**
     * View-type keys shared by getItemViewType, onCreateViewHolder and onBindViewHolder; the
     * values only need to be distinct. LOADING is the fallback for any item whose class matches
     * none of the six overlay models.
     */
    private final int HEADER = 0;
    private final int STARTPARKING = 1;
    private final int STOPPARKING = 2;
    private final int FUEL = 3;
    private final int LOADING = 4;
    private final int LOCATION_SERVICES = 5;
    private final int SHOP = 6;

    /**
     * Heterogeneous rows indexed directly by adapter position; the bind code casts each entry to
     * the model class its view type implies.
     */
    private List<Object> items;
    /**
     * May be null; every click handler and the timer-finish callback check it before calling.
     */
    private OverlayClickListener listener;

    public ContentListAdapter(List<Object> items, OverlayClickListener listener) {

        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        // Each class is tested in turn. A null entry fails every instanceof test, so it falls
        // through to LOADING, as does any unrecognised object.
        if (item instanceof MOAHomeOverlayHeader) {
            return HEADER;
        } else if (item instanceof MOAHomeOverlayStartParking) {
            return STARTPARKING;
        } else if (item instanceof MOAHomeOverlayStopParking) {
            return STOPPARKING;
        } else if (item instanceof MOAHomeOverlayFuel) {
            return FUEL;
        } else if (item instanceof MOAHomeOverlayLocationServices) {
            return LOCATION_SERVICES;
        } else if (item instanceof MOAHomeOverlayShop) {
            return SHOP;
        } else {
            return LOADING;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        switch (viewType) {
            case HEADER:
                view = inflater.inflate(R.layout.header_item, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            case STARTPARKING:

                view = inflater.inflate(R.layout.start_parking_item, parent, false);
                viewHolder = new StartParkingViewHolder(view);
                // The holder has no saved state of its own, so the MapView's onCreate gets null.
                // The toolbar setting lasts for the life of the holder, so it is set here once
                // rather than on every bind.
                MapView mapView = ((StartParkingViewHolder) viewHolder).mapView;
                if(mapView != null) {
                    mapView.onCreate(null);
                }
                mapView.getMap().getUiSettings().setMapToolbarEnabled(false);


                break;
            case STOPPARKING:
                view = inflater.inflate(R.layout.stop_parking_item, parent, false);
                viewHolder = new StopParkingViewHolder(view);
                break;
            case FUEL:
                view = inflater.inflate(R.layout.fuel_item, parent, false);
                viewHolder = new FuelViewHolder(view);
                break;
            case LOCATION_SERVICES:
                view = inflater.inflate(R.layout.location_services_item, parent, false);
                viewHolder = new LocationServicesViewHolder(view);
                break;
            case SHOP:
                // Shop rows reuse the fuel layout and FuelViewHolder, so the SHOP bind branch
                // fills the same name, address, openingTimes, icon, discount, noStations and all
                // fields.
                view = inflater.inflate(R.layout.fuel_item, parent, false);
                viewHolder = new FuelViewHolder(view);
                break;
            // Covers LOADING and any unknown type code, so a holder is always returned.
            default:
                view = inflater.inflate(R.layout.loading_item, parent, false);
                viewHolder = new LoadingViewHolder(view);


                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Switches on the holder's own type and not on the item class, so each cast below relies
        // on this holder having been created for the type that getItemViewType reported for this
        // position.
        switch (holder.getItemViewType()) {
            case HEADER:
                final HeaderViewHolder headerVh = (HeaderViewHolder) holder;
                final MOAHomeOverlayHeader header = (MOAHomeOverlayHeader) items.get(position);

                headerVh.title.setText(header.getTitle());

                // Only fuel-station headers (type 1) show the "show more" label; parking (0) and
                // shop (2) headers hide it.
                headerVh.showMoreLabel.setVisibility(header.getType() == 1 ? View.VISIBLE : View.GONE);

                // A resource id of 0 is never a valid Android resource, so here it means the
                // header has no icon.
                if(header.getIconResource() == 0){
                    headerVh.icon.setVisibility(View.GONE);
                } else {
                    headerVh.icon.setVisibility(View.VISIBLE);
                    headerVh.icon.setImageResource(header.getIconResource());
                }

                // The click is resolved by header type at click time. Types other than 0, 1 and 2
                // are ignored.
                headerVh.header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null){
                            if(header.getType() == 1){ //Fuel station
                                listener.showFuelStations();
                            } else if (header.getType() == 0){ //Parking
                                listener.openParking();
                            } else if (header.getType() == 2){ //Shops
                                listener.openShops();
                            }

                        }
                    }
                });

                break;
            case STARTPARKING:

                final MOAHomeOverlayStartParking startParking = (MOAHomeOverlayStartParking) items.get(position);
                NearbyLocation nearbyLocation = startParking.getNearbyLocation();
                final StartParkingViewHolder startVh = (StartParkingViewHolder) holder;

                // A nearby location means paid parking is possible here, so the paid panel is
                // shown at once and the tariff text is filled in later by the network reply.
                if(nearbyLocation != null){
                    startVh.paid.setVisibility(View.VISIBLE);
                    startVh.free.setVisibility(View.GONE);
                    // The address location is a "lat,lon" string. For example, "52.37,4.89"
                    // becomes LatLng(52.37, 4.89), which centres the map and places a marker
                    // there.
                    String location = nearbyLocation.getAddress().getLocation();
                    String[] locationArray = location.split(",");
                    LatLng latLng = new LatLng(Double.valueOf(locationArray[0]), Double.valueOf(locationArray[1]));

                    configureMap(startVh, latLng);

                    // Street, then ", " and the house number only when one exists. For example,
                    // street "Main St" with number "12" gives "Main St, 12", and with no number it
                    // gives "Main St".
                    final String parkAddress = "" +
                            nearbyLocation.getAddress().getStreet()+
                            (nearbyLocation.getAddress().getHouseNumber() != null ? ", " + nearbyLocation.getAddress().getHouseNumber() : "");

                    final String zoneCode = startVh.zonecode.getContext().getString(R.string.zonecode)+" "+ nearbyLocation.getParkingZone();

                    startVh.address.setText(parkAddress);
                    startVh.zonecode.setText(zoneCode);

                    startVh.startParking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(listener != null)
                                listener.openParking();
                        }
                    });

                    // The not-loaded panel is hidden before the request is sent, so a recycled
                    // holder that showed an earlier failure does not keep that state while this
                    // request is pending.
                    startVh.notLoaded.setVisibility(View.GONE);
                    // The reply arrives after this bind has returned, and by then the holder may
                    // show another row. Both callbacks therefore capture startVh and startParking
                    // and check them with isBoundTo before touching any view.
                    ApiManager.getInstance().getParkingInfoDAO().getParkingInfo(nearbyLocation.getParkingZone(), new Response.Listener<ParkingInfo>() {
                                @Override
                                public void onResponse(ParkingInfo parkingInfo) {
                                    if(!isBoundTo(startVh, startParking)) return;

                                    // The tariff window that covers the current moment is used,
                                    // and only the first price of its list is shown.
                                    int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                                    ParkingTariff validTariff = getValidTariff(parkingInfo.getTariffs());
                                    if(validTariff != null){

                                        TariffPrice tp = validTariff.getPrices().get(0);
                                        String currency = tp.getCurrency();
                                        String amount = MyOrderUtils.getFormattedMoney(startVh.tariff.getContext(), tp.getAmount(), currency);
                                        String type = tp.getType();

                                        // The text is shown only when the currency, the formatted
                                        // amount and the price type are all present. Types other
                                        // than "HOUR" and "DAY" fall back to the same message.
                                        if(currency != null && amount != null && type != null) {
                                                if (type.equals("HOUR")) {
                                                    String perHour = String.format(startVh.tariff.getContext().getString(R.string.parkingsuggestionperhour), amount);
                                                    startVh.tariff.setText(perHour);
                                                } else if (type.equals("DAY")) {
                                                    String perDay = String.format(startVh.tariff.getContext().getString(R.string.parkingsuggestionperday), amount);
                                                    startVh.tariff.setText(perDay);
                                                } else {
                                                    startVh.tariff.setText("Could not fetch the tariff");
                                                }
                                        } else {
                                            startVh.tariff.setText("Could not fetch the tariff");
                                        }
                                    } else {

                                        // No tariff is active right now. If today has a tariff
                                        // still to start, parking is shown as free until the start
                                        // time of the first such one in list order. Otherwise
                                        // parking is free for the rest of the day.
                                        ParkingTariff t;

                                        // The free-until label shows the tariff's start time
                                        // exactly as it is stored, for example "18:00".
                                        if((t = getFirstTariffForToday(parkingInfo.getTariffs())) != null){

                                            startVh.paid.setVisibility(View.VISIBLE);
                                            startVh.free.setVisibility(View.GONE);
                                            startVh.notLoaded.setVisibility(View.GONE);
                                            startVh.freeUntilView.setVisibility(View.VISIBLE);
                                            startVh.freeUntilLabel.setText(
                                                    String.format(startVh.freeUntilLabel.getContext().getString(R.string.overlayparkfreeuntil), t.getRestriction().getStartTime()));


                                        } else {
                                            startVh.paid.setVisibility(View.GONE);
                                            startVh.free.setVisibility(View.VISIBLE);

                                            startVh.notLoaded.setVisibility(View.GONE);
                                            startVh.freeUntilView.setVisibility(View.GONE);
                                        }

                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // The error is logged before the binding check, so it is
                                    // logged even when the row has since been reused.
                                    Log.e("ContentList", volleyError.getMessage());
                                    if(!isBoundTo(startVh, startParking)) return;

                                    // On failure, only the not-loaded panel is left visible for
                                    // this row.
                                    startVh.paid.setVisibility(View.GONE);
                                    startVh.free.setVisibility(View.GONE);
                                    startVh.notLoaded.setVisibility(View.VISIBLE);
                                    startVh.freeUntilView.setVisibility(View.GONE);


                                }
                            },
                            startVh.tariff.getContext());
                } else if(startParking.isNotLoaded()) { //Case the parking are not loaded//

                    startVh.paid.setVisibility(View.GONE);
                    startVh.free.setVisibility(View.GONE);
                    startVh.notLoaded.setVisibility(View.VISIBLE);

                    // With no coordinates, configureMap centres on the device's last known
                    // location, if any, and places no marker.
                    configureMap(startVh, null);

                } else { //Case no payment need//
                    startVh.paid.setVisibility(View.GONE);
                    startVh.free.setVisibility(View.VISIBLE);

                    startVh.notLoaded.setVisibility(View.GONE);

                    configureMap(startVh, null);

                }

                break;
            case STOPPARKING:
                // The session is dereferenced without a check, so stop-parking items must always
                // carry one.
                MOAHomeOverlayStopParking stopParking = (MOAHomeOverlayStopParking) items.get(position);
                final ParkingSession session = stopParking.getParkingSession();

                final StopParkingViewHolder stopVh = (StopParkingViewHolder) holder;

                if(session.getLicensePlate() != null) {
                    stopVh.licensePlate.setText(session.getLicensePlate());
                }

                // Timers are created only when both times exist. Otherwise the holder's timer
                // fields are not set by this bind.
                if(session.getStartTime() != null && session.getEndTime() != null){

                    // Counts down from now to the session end in 1000 ms ticks, updating
                    // remainingTime. When it finishes, it tells the listener the session has
                    // ended.
                    MOCountDownTimer timer = new MOCountDownTimer(CoreDateUtils.getTimeInterval(System.currentTimeMillis(), session.getEndTime().getTime()),
                            1000,
                            stopVh.addressCity.getContext(),
                            stopVh.remainingTime,
                            new CountDownChangeListener() {

                                @Override
                                public void onTimerFinish() {
                                    if(listener != null) {
                                        listener.parkingSessionEnded();
                                    }
                                }
                            });

                    // Gets the session start and end as well as the remaining time, so the arc can
                    // show how much of the whole session has passed. It takes no finish callback,
                    // so only the text timer reports the end.
                    MOCountDownProgressBarTimer progressBarTimer = new MOCountDownProgressBarTimer(session.getStartTime().getTime(), session.getEndTime().getTime(), CoreDateUtils.getTimeInterval(System.currentTimeMillis(), session.getEndTime().getTime()), 1000, stopVh.addressCity.getContext(), stopVh.arcProgress, null);

                    timer.start();
                    progressBarTimer.start();
                    // Kept on the holder so onViewRecycled can cancel both when the row leaves the
                    // screen or is rebound.
                    stopVh.timer = timer;
                    stopVh.progressBarTimer = progressBarTimer;

                    // A session that starts in the future has no elapsed share to show, so its arc
                    // is hidden.
                    stopVh.arcProgress.setVisibility(session.getStartTime().after(new Date()) ? View.GONE : View.VISIBLE);

                }


                // A "street, city" address is split on commas, and substring(1) drops the space
                // after the comma. For example, "Kerkstraat 1, Delft" gives "Kerkstraat 1" and
                // "Delft". Only the first two pieces are used. "Kerkstraat 1," splits into a
                // single piece because trailing empty strings are dropped, so the city becomes "".
                if(session.getAddress() != null) {
                    if(session.getAddress().contains(",")) {
                        String[] addressP = session.getAddress().split(",");
                        stopVh.addressStreet.setText(addressP[0]);
                        stopVh.addressCity.setText(addressP.length > 1 ? addressP[1].substring(1, addressP[1].length()) : "");
                    } else {
                        stopVh.addressStreet.setText(session.getAddress());
                    }
                }

                // Both buttons capture the session of this bind, so a click acts on the session
                // the row currently shows.
                stopVh.extendParkingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null){
                            listener.extendParking(session);
                        }
                    }
                });

                stopVh.stopParkingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null)
                            listener.stopParking(session);
                    }
                });

                break;
            case FUEL:
                final FuelViewHolder fuelVh = (FuelViewHolder) holder;
                final MOAHomeOverlayFuel fuel = (MOAHomeOverlayFuel) items.get(position);

                final FuelStation fuelStation = fuel.getFuelStation();

                // A fuel item without a station shows the "no stations" panel instead.
                if(fuelStation != null ){


                    // Distance in whole metres. For example, 850 gives "(850m)". Anything above
                    // 1000 is shown in km with two decimals, so 1534 gives "(1.53km)", while
                    // exactly 1000 stays "(1000m)". String.format uses the default locale, so the
                    // decimal separator may be a comma.
                    final long actualDistance = getDistanceToFuelStation(fuelStation);
                    String distance = String.format("(%dm)", actualDistance);

                    if(actualDistance > 1000){
                        distance = String.format("(%.2fkm)", (double) actualDistance/1000);

                    }

                    // The discount badge follows the station's flag, but a station with no pumps
                    // listed never shows it.
                    fuelVh.discount.setVisibility(fuelStation.showDiscount() ? View.VISIBLE : View.GONE);

                    boolean isAvailable = fuelStation.getPumps() != null && fuelStation.getPumps().size() > 0;
                    if(!isAvailable)
                        fuelVh.discount.setVisibility(View.GONE);

                    String address = fuelStation.getAddress().getStreet()+", "+fuelStation.getAddress().getCity();

                    // The distance is always computed, but it is appended only while the device
                    // location setting is on.
                    if (isLocationEnabled(fuelVh.address.getContext())) {
                        address += " " + distance;
                    }

                    loadFuelStationLogo(fuelVh.icon, fuelStation);

                    fuelVh.name.setText(fuelStation.getName());
                    fuelVh.address.setText(address);
                    fuelVh.openingTimes.setText(getOpeningTimes(fuelStation, fuelVh.openingTimes.getContext()));

                    fuelVh.all.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(listener != null)
                                listener.openFuelStation(fuelStation);
                        }
                    });

                    fuelVh.noStations.setVisibility(View.GONE);

                } else {
                    fuelVh.noStations.setVisibility(View.VISIBLE);
                }

                break;
            case LOCATION_SERVICES:
                LocationServicesViewHolder lvh = (LocationServicesViewHolder) holder;
                lvh.enableServicesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                       if(listener != null)
                           listener.openSettings();
                    }
                });

                break;
            case SHOP:
                // Shops reuse the fuel holder. Their discount badge is always hidden, and the
                // opening line shows only open or closed.
                final FuelViewHolder shopVh = (FuelViewHolder) holder;
                final MOAHomeOverlayShop shop = (MOAHomeOverlayShop) items.get(position);

                final Merchant merchant = shop.getMerchant();

                if(merchant != null ){

                    final long aDistance = getDistanceToMerchant(merchant);
                    String distance = String.format("(%dm)", aDistance);

                    if(aDistance > 1000){
                        distance = String.format("(%.2fkm)", (double) aDistance/1000);

                    }

                    shopVh.discount.setVisibility(View.GONE);

                    String address = merchant.getAddress().getStreet()+", "+ merchant.getAddress().getCity();

                    if (isLocationEnabled(shopVh.address.getContext())) {
                        address += " " + distance;
                    }

                    loadMerchantLogo(shopVh.icon, merchant);

                    shopVh.name.setText(merchant.getName());
                    shopVh.address.setText(address);

                    // getExtraInfo() is dereferenced without a check, so every merchant shown here
                    // must have extra info.
                    if(merchant.getExtraInfo().isOpen()){
                        shopVh.openingTimes.setText(shopVh.openingTimes.getContext().getString(R.string.open));
                    } else {
                        shopVh.openingTimes.setText(shopVh.openingTimes.getContext().getString(R.string.closed));
                    }


                    shopVh.all.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(listener != null)
                                listener.openShop(merchant);
                        }
                    });

                    shopVh.noStations.setVisibility(View.GONE);

                } else {
                    shopVh.noStations.setVisibility(View.VISIBLE);
                }
                break;
        }


    }

    /**
     * A stop-parking row's timers stop when its holder is recycled, also when a new adapter
     * replaces this one, so they update no reused view and end the session only once.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A null timer means the last bind had no start or end time, so nothing was started and
        // there is nothing to cancel.
        if (holder instanceof StopParkingViewHolder && ((StopParkingViewHolder) holder).timer != null) {
            ((StopParkingViewHolder) holder).timer.cancel();
            ((StopParkingViewHolder) holder).progressBarTimer.cancel();
        }
    }

    /**
     * Centres the row's map and makes it read-only. An explicit position centres the map on it and
     * adds a marker. With null, the map falls back to the location service's last known location
     * without a marker. If neither exists, the camera is left where it was.
     */
    private void configureMap(final StartParkingViewHolder startVh, @Nullable LatLng latLng) {

        boolean hasMakert = false;
        LatLng location = null;

        if(latLng != null){
            location = latLng;
            hasMakert = true;
        } else if(CoreUtils.getLocationService() != null){

            Location loc = CoreUtils.getLocationService().getLastLocation(startVh.itemView.getContext());
            if(loc != null)
                location = new LatLng(loc.getLatitude(), loc.getLongitude());

        }

        MapView mMapView = startVh.mapView;
        if (mMapView != null) {
            // onResume is called on every bind, so the map keeps drawing after the holder is
            // reused.
            mMapView.onResume();
        }

        final GoogleMap mMap = mMapView.getMap();

        if(location != null) {
            // Zoom 15.5 is animated from wherever the camera was for the previous row.
            CameraUpdate cameraUpdatet = CameraUpdateFactory.newLatLngZoom(location, 15.5F);
            mMap.animateCamera(cameraUpdatet);
        }

        // Gestures are turned off, every touch is consumed by returning true, and an empty
        // map-click listener replaces any earlier one, so the map preview cannot be panned or
        // tapped.
        mMap.getUiSettings().setAllGesturesEnabled(false);

        mMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        mMapView.getMap().getUiSettings().setAllGesturesEnabled(false);
        mMapView.setClickable(false);

        mMapView.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

        // Clearing first removes the marker left from the previous bind of this holder, so at most
        // one marker is present.
        mMap.clear();

        if(location != null && hasMakert){
            mMap.addMarker(new MarkerOptions().position(location));

        }

    }

    /**
     * Parses "HH:mm" onto the given calendar and mutates it: the date, seconds and milliseconds
     * stay as they were, and only the hour and minute change. For example, "18:30" on a calendar
     * at 14:05:12 becomes 18:30:12 today. Any other number of colon parts, such as "18:30:00",
     * returns null. Non-numeric parts make Integer.parseInt throw NumberFormatException.
     */
    private Calendar getDateFromStringOnCalendar(String time, Calendar _now) {

        Calendar now = _now;

        String[] split = time.split(":");

        if(split.length == 2){

            int hour = Integer.parseInt(split[0]);
            int minute = Integer.parseInt(split[1]);

            now.set(Calendar.HOUR_OF_DAY, hour);
            now.set(Calendar.MINUTE, minute);

        } else {
            now = null;
        }

        return now;
    }

    /**
     * Returns the first tariff, in list order, whose weekday matches today's English day name,
     * ignoring case; "monday" matches "Monday", and whose start time is still to come today.
     * Tariffs without a restriction are skipped. The list must not be null.
     */
    private ParkingTariff getFirstTariffForToday(List<ParkingTariff> tariffs) {
        // Compared against the English long day name, for example "Tuesday", so restriction
        // weekdays must be English names in any case. A restricted tariff must have a non-null
        // weekday, because it is dereferenced.
        Calendar _now = Calendar.getInstance();

        for(ParkingTariff t : tariffs){
            if(t.getRestriction() != null &&
                    t.getRestriction().getWeekday().equalsIgnoreCase(_now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH))){
                // A fresh calendar is passed each time, so the parse does not change _now.
                Calendar startTime = getDateFromStringOnCalendar(t.getRestriction().getStartTime(), Calendar.getInstance());
                // The strict after() check means a tariff starting at this exact moment is not
                // returned here. getValidTariff's inclusive bounds match it instead.
                if(startTime != null && startTime.after(_now)){
                    return t;
                }
            }
        }

        return null;
    }

    /**
     * Matches today's weekday like getFirstTariffForToday, but the current time must lie within start to end, with
     * both bounds inclusive. Start and end are placed on today's date, so a window that crosses
     * midnight, such as 22:00–06:00, never matches.
     */
    private ParkingTariff getValidTariff(List<ParkingTariff> tariffs) {
        Calendar _now = Calendar.getInstance();

        for(ParkingTariff t : tariffs) {
            if(t.getRestriction() != null && t.getRestriction().getWeekday().equalsIgnoreCase(_now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH))){


                Calendar startTime = getDateFromStringOnCalendar(t.getRestriction().getStartTime(), Calendar.getInstance());
                Calendar endTime = getDateFromStringOnCalendar(t.getRestriction().getEndTime(), Calendar.getInstance());

                // For example, with now at Tuesday 14:05, a Tuesday 09:00–18:00 tariff is
                // returned. A Tuesday 09:00–12:00 tariff is not, and neither is a tariff whose
                // times fail to parse.
                if(startTime != null && !startTime.after(_now) && endTime != null && !endTime.before(_now)){
                    return t;
                }

            }
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * True only while the holder is still laid out at a position whose item is the same object it
     * was bound with. getAdapterPosition returns NO_POSITION for removed or not-yet-laid-out
     * holders, and the bounds check covers a list that has shrunk. Identity, not equals, is
     * compared, so a rebind to an equal but different item also counts as stale.
     */
    private boolean isBoundTo(RecyclerView.ViewHolder holder, Object item) {
        int pos = holder.getAdapterPosition();
        return pos != RecyclerView.NO_POSITION && pos < items.size() && items.get(pos) == item;
    }



    /**
     * The placeholder is set first and the view is tagged with the station, so a download started
     * by an earlier bind of this view can tell the view was reused and skip its result. Only the
     * first media titled "logo" is fetched. Every media title must be non-null, because equals is
     * called on it.
     */
    private void loadFuelStationLogo(final ImageView view, final FuelStation fuelStation){
        view.setImageResource(R.drawable.gasstation_icon);
        view.setTag(fuelStation);
        if (fuelStation.getMedias() != null) {
            for (final Media media : fuelStation.getMedias()) {
                if (media.getTitle().equals("logo")) {
                    downloadImage(media.getUrl(), view.getContext(), new DataLoadListener() {
                        @Override
                        public void onDataLoad(Object object) {
                            // Identity check against the tag set at the start of this bind. A
                            // mismatch means the view now shows another station.
                            if (view.getTag() != fuelStation) return;
                            if (object != null) {
                                view.setImageBitmap((Bitmap) object);
                                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            } else {
                                view.setImageResource(R.drawable.gasstation_icon);
                            }
                        }

                        @Override
                        public void onError(Object object) {
                            if (view.getTag() != fuelStation) return;
                            view.setImageResource(R.drawable.gasstation_icon);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Unlike fuel logos, no placeholder or tag is set before the download, so the view keeps its
     * old image until the download finishes. Merchants without medias, or without a "logo" media,
     * get a placeholder chosen by merchant type. A failed or empty download falls back to the gas
     * station icon.
     */
    private void loadMerchantLogo(final ImageView view, Merchant merchant){
        if (merchant.getMedias() != null) {

            boolean hasLogo = false;

            for (final Media media : merchant.getMedias()) {
                if (media.getTitle().equals("logo")) {
                    hasLogo = true;
                    downloadImage(media.getUrl(), view.getContext(), new DataLoadListener() {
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

            if(!hasLogo){
                view.setImageResource(HoricaUtils.getListImagePlaceHolder(merchant.getType(), view.getContext()));
            }
        } else {
            view.setImageResource(HoricaUtils.getListImagePlaceHolder(merchant.getType(), view.getContext()));
        }
    }

    /**
     * Closed stations show "closed". Open stations with no pumps show "unavailable". Otherwise the
     * text comes from the schedule for today. Schedule days are compared with Calendar.DAY_OF_WEEK
     * numbering, where Sunday is 1 and Saturday is 7. The loop does not break, so the last open
     * schedule for today wins. With no match, or with no schedules, the result is "".
     */
    private String getOpeningTimes(FuelStation f, Context mContext){

        String openingTimes = "";

        if(!f.isOpen()){
            openingTimes = mContext.getString(R.string.closed);
        } else {
            boolean isAvailable = f.getPumps() != null && f.getPumps().size() > 0;
            if(!isAvailable){
                openingTimes = mContext.getString(R.string.fuelingstationunavailable);
            } else {
                if(f.getSchedules() != null){
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                    for (Schedule s: f.getSchedules()) {
                        if(s.getDay() == day && s.isOpen()){
                            openingTimes = mContext.getString(R.string.fuelingopenuntil) +" "+s.getTo();
                        }
                    }
                }
            }
        }

        return openingTimes;
    }

    /**
     * The origin is the location service's getNL_LATITUDE/getNL_LONGITUDE values, so
     * CoreUtils.getLocationService() must be non-null here. configureMap checks for null, but this
     * method does not. The merchant location is a "lat,lon" string. The haversine result, computed
     * with two trailing zero arguments, is rounded, and callers display it as metres.
     */
    private long getDistanceToMerchant(Merchant merchant){

        Double lat = CoreUtils.getLocationService().getNL_LATITUDE();
        Double lon = CoreUtils.getLocationService().getNL_LONGITUDE();

        String[] merchantLatLon = merchant.getAddress().getLocation().split(",");


        Double merchantLat = Double.parseDouble(merchantLatLon[0]);
        Double merchantLon = Double.parseDouble(merchantLatLon[1]);


        long distanceInMeters = Math.round(CoreUtils.getHaversineDistance(lat, merchantLat, lon, merchantLon, 0, 0));

        return distanceInMeters;

    }

    /**
     * Same calculation as getDistanceToMerchant, using the fuel station's "lat,lon" address
     * location as the destination.
     */
    private long getDistanceToFuelStation(FuelStation fuelStation){

        Double lat = CoreUtils.getLocationService().getNL_LATITUDE();
        Double lon = CoreUtils.getLocationService().getNL_LONGITUDE();

        String[] fuelLatLon = fuelStation.getAddress().getLocation().split(",");


        Double fuelLat = Double.parseDouble(fuelLatLon[0]);
        Double fuelLon = Double.parseDouble(fuelLatLon[1]);


        long distanceInMeters = Math.round(CoreUtils.getHaversineDistance(lat, fuelLat, lon, fuelLon, 0, 0));

        return distanceInMeters;
    }


    /**
     * doDBCall fetches the bitmap through ImageLoader with 0, 0 size arguments, and an exception
     * leaves it null and records its message in the loader's errorMessage field. onPostExecute
     * then sends a non-empty message to onError and everything else to onDataLoad. An exception
     * with a null message therefore reaches onDataLoad with null, which both logo loaders treat as
     * "use the placeholder". The returned loader is ignored by the callers in this class.
     */
    public DataLoader downloadImage(final String url, final Context mContext, final DataLoadListener listener) {
        DataLoader dataLoader = new DataLoader() {
            @Override
            public Object doDBCall() {
                Bitmap bitmap = null;
                try {
                    bitmap = ImageLoader.getInstance(mContext).getBitmap(url, 0, 0);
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
        dataLoader.executeAsync();
        return dataLoader;
    }

    /**
     * A null context counts as disabled. From KitKat on, the LOCATION_MODE setting is read, and if
     * it is missing the mode stays at OFF, so the result is false. Older versions count any
     * non-empty list of allowed providers as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if (context == null)
            return false;
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Callbacks are called only from row clicks and from a stop-parking timer finishing. The
     * adapter skips every call while no listener is set.
     */
    public interface OverlayClickListener {
        void showFuelStations();
        void openFuelStation(FuelStation fuelStation);

        void openShops();
        void openShop(Merchant merchant);

        void openParking();
        void openSettings();

        void extendParking(ParkingSession session);
        void stopParking(ParkingSession session);
        void parkingSessionEnded();
    }

}
