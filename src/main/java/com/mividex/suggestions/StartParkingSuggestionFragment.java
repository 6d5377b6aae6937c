/*
 * Shows a start-parking suggestion. When the view is created, it looks through SuggestionsEngine's
 * nearby locations for the first one with merchant type id "9". If found, it fills a map, the
 * street address and zone, and a tariff fetched asynchronously for that location's parking zone.
 * The MapView is kept in a field so the fragment's resume, pause and destroy-view calls can be
 * forwarded to it. The start button runs a StartParkingAction only when the suggestion's own
 * action is of that type. The host activity must implement OnFragmentInteractionListener, or
 * attaching throws.
 */
package com.mividex.suggestions;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mividex.core.CoreFragment;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.NearbyLocation;
import com.mividex.core.api.model.ParkingInfo;
import com.mividex.core.api.model.ParkingTariff;
import com.mividex.core.api.model.Suggestion;
import com.mividex.core.api.model.TariffPrice;
import com.mividex.core.api.model.action.StartParkingAction;
import com.mividex.core.api.utils.Log;

import java.util.Calendar;
import java.util.List;

/**
 * A simple {@link CoreFragment} subclass.
 * Use the {@link StartParkingSuggestionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StartParkingSuggestionFragment extends CoreFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the suggestion and onCreate reads it back.
     */
    private static final String SUGGESTION = "suggestion";
    private static final String TAG = StartParkingSuggestionFragment.class.getSimpleName();

    /**
     * Read from the arguments in onCreate; it stays null if the fragment was created without
     * arguments.
     */
    private Suggestion mSuggestion;

    /**
     * Holds the host activity as the interaction listener between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Null until updateMap runs and again after onDestroyView. The lifecycle forwarding methods
     * check it, because no map exists when no matching location was found.
     */
    private MapView mMapView;

    public StartParkingSuggestionFragment() {
        // Required empty public constructor
    }


    /**
     * Passing the suggestion through a Bundle rather than a field lets it be restored by onCreate
     * when the fragment is recreated from its arguments.
     */
    public static StartParkingSuggestionFragment newInstance(Suggestion suggestion) {
        StartParkingSuggestionFragment fragment = new StartParkingSuggestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(SUGGESTION, suggestion);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSuggestion = (Suggestion) getArguments().getSerializable(SUGGESTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;

        NearbyLocation sourceNearbyLocation = null;
        // The nearby location list comes from the shared SuggestionsEngine instance and is not
        // fetched by this fragment.
        SuggestionsEngine suggestionsEngine = SuggestionsEngine.getInstance(this.getActivity());
        // lets find our nearby parking location
        List<NearbyLocation> lNearbyLocations = suggestionsEngine.getNearbyLocations();
        // Only the first location whose merchant type id equals "9" is used; later matches are
        // ignored.
        for (NearbyLocation nearbyLocation : lNearbyLocations) {
            if (nearbyLocation.getMerchantTypeId().equals("9")) {
                sourceNearbyLocation = nearbyLocation;
                break;
            }
        }
        // If no location matches, no layout is inflated and onCreateView returns null, so the
        // fragment has no view and no map.
        if (sourceNearbyLocation != null) {
            view = inflater.inflate(R.layout.fragment_start_parking_suggestion, container, false);
            view.findViewById(R.id.startParkingButton).setOnClickListener(this);
            updateMap(view, sourceNearbyLocation, savedInstanceState);
            updateAddress(view, sourceNearbyLocation);
            updateTariff(view, sourceNearbyLocation);
        }
        return view;
    }

    /**
     * Parses the location string as "latitude,longitude", e.g. "1.5,2.5" gives LatLng(1.5, 2.5).
     * It then drives the MapView's own lifecycle and places a single marker with the camera zoomed
     * to 15.5.
     */
    private void updateMap(View view, NearbyLocation nearbyLocation, Bundle savedInstanceState) {
        // Gets the MapView from the XML layout and creates it
        String[] splittedLocation = nearbyLocation.getAddress().getLocation().split(",");
        LatLng latLng = new LatLng(Double.valueOf(splittedLocation[0]), Double.valueOf(splittedLocation[1]));
        MapView mapView = (MapView) view.findViewById(R.id.parking_suggestions_map);
        // Kept in the field so onResume, onPause and onDestroyView can forward to this map later.
        mMapView = mapView;
        // The MapView needs onCreate with the saved state and then onResume before getMap and
        // camera calls are made on it here.
        mapView.onCreate(savedInstanceState);

        // Gets to GoogleMap from the MapView and does initialization stuff
        mapView.onResume();
        GoogleMap map = mapView.getMap();
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.5f));
        // All gestures are turned off, so the map only shows the location and cannot be panned or
        // zoomed by the user.
        map.getUiSettings().setAllGesturesEnabled(false);
        map.addMarker(new MarkerOptions().position(latLng));
    }

    /**
     * Fills the address line and the zone line from the nearby location.
     */
    private void updateAddress(View view, NearbyLocation nearbyLocation) {
        TextView address = (TextView) view.findViewById(R.id.parkingAddress);
        TextView zoneCode = (TextView) view.findViewById(R.id.parkingZonecode);

        // The house number is appended after a comma only when present; for example, street "Main
        // St" with number "12" gives "Main St, 12", and with no number just "Main St".
        String fullStreet = nearbyLocation.getAddress().getStreet()
                + ((nearbyLocation.getAddress().getHouseNumber() != null)
                ? ", " + nearbyLocation.getAddress().getHouseNumber() : "");

        // The zone text is the localized zonecode label, a space, and the parking zone value.
        String zone = getResources().getString(R.string.zonecode) + " " + nearbyLocation.getParkingZone();
        address.setText(fullStreet);
        zoneCode.setText(zone);

    }

    /**
     * Requests parking info for the location's zone and writes a per-hour or per-day price into
     * the tariff text once the response arrives.
     */
    private void updateTariff(final View view, NearbyLocation nearbyLocation) {
        final TextView parkingTariff = (TextView) view.findViewById(R.id.parkingTariff);
        ApiManager.getInstance().getParkingInfoDAO().getParkingInfo(nearbyLocation.getParkingZone(),
                new Response.Listener<ParkingInfo>() {
                    @Override
                    public void onResponse(ParkingInfo response) {
                        // The response can arrive after the fragment is detached. isAdded guards
                        // getString and the text updates that need an attached fragment.
                        if (isAdded()) {
                            Calendar calendar = Calendar.getInstance();
                            // Calendar.DAY_OF_WEEK is compared with each tariff's weekday name,
                            // such as Calendar.MONDAY with "MONDAY", so only the tariff for today
                            // is picked.
                            int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
                            String amount = null;
                            String currencyString = null;
                            String tariffType = null;
                            // amount, currency and type live outside the loop, so once a tariff
                            // matching today sets them, they keep those values in later iterations
                            // unless another matching tariff overwrites them.
                            for (ParkingTariff tariff : response.getTariffs()) {
                                //Here we check first if the current tariff is valid for this particular day(currentDay)
                                String tariffParkingDay = tariff.getRestriction().getWeekday();
                                //Set amount according to the day of the week
                                switch (currentDay) {
                                    case Calendar.SUNDAY: {
                                        if (tariffParkingDay.equals("SUNDAY")) {
                                            // Only the first price of a matching tariff is used.
                                            TariffPrice price = tariff.getPrices().get(0);
                                            currencyString = price.getCurrency();
                                            Double amountPrice = price.getAmount();
                                            amount = Double.toString(amountPrice);
                                            tariffType = price.getType();
                                        }
                                        break;
                                    }
                                    case Calendar.MONDAY: {
                                        if (tariffParkingDay.equals("MONDAY")) {
                                            TariffPrice price = tariff.getPrices().get(0);
                                            currencyString = price.getCurrency();
                                            Double amountPrice = price.getAmount();
                                            amount = Double.toString(amountPrice);
                                            tariffType = price.getType();
                                        }
                                        break;
                                    }
                                    case Calendar.TUESDAY: {
                                        if (tariffParkingDay.equals("TUESDAY")) {
                                            TariffPrice price = tariff.getPrices().get(0);
                                            currencyString = price.getCurrency();
                                            Double amountPrice = price.getAmount();
                                            amount = Double.toString(amountPrice);
                                            tariffType = price.getType();
                                        }
                                        break;
                                    }
                                    case Calendar.WEDNESDAY: {
                                        if (tariffParkingDay.equals("WEDNESDAY")) {
                                            TariffPrice price = tariff.getPrices().get(0);
                                            currencyString = price.getCurrency();
                                            Double amountPrice = price.getAmount();
                                            amount = Double.toString(amountPrice);
                                            tariffType = price.getType();
                                        }
                                        break;
                                    }
                                    case Calendar.THURSDAY: {
                                        if (tariffParkingDay.equals("THURSDAY")) {
                                            TariffPrice price = tariff.getPrices().get(0);
                                            currencyString = price.getCurrency();
                                            Double amountPrice = price.getAmount();
                                            amount = Double.toString(amountPrice);
                                            tariffType = price.getType();
                                        }
                                        break;
                                    }
                                    case Calendar.FRIDAY: {
                                        if (tariffParkingDay.equals("FRIDAY")) {
                                            TariffPrice price = tariff.getPrices().get(0);
                                            currencyString = price.getCurrency();
                                            Double amountPrice = price.getAmount();
                                            amount = Double.toString(amountPrice);
                                            tariffType = price.getType();
                                        }
                                        break;
                                    }
                                    case Calendar.SATURDAY: {
                                        if (tariffParkingDay.equals("SATURDAY")) {
                                            TariffPrice price = tariff.getPrices().get(0);
                                            currencyString = price.getCurrency();
                                            Double amountPrice = price.getAmount();
                                            amount = Double.toString(amountPrice);
                                            tariffType = price.getType();
                                        }
                                        break;
                                    }
                                }

                                // While no tariff for today has been seen, each iteration writes
                                // the failure text and the loop moves on to the next tariff.
                                if (currencyString == null || amount == null || tariffType == null) {

                                    //The current tariff is not valid for this particular day(currentDay) so we continue to the next one
                                    parkingTariff.setText("Could not fetch the tariff");

                                } else {

                                    // Example: on a Monday with tariffs [TUESDAY, MONDAY HOUR 2.5
                                    // EUR], the first pass writes the failure text. The second
                                    // pass builds "2.5 EUR", formats it into the per-hour string
                                    // and returns. An HOUR or DAY type ends the loop; any other
                                    // type writes the failure text and the loop continues.
                                    if (tariffType.equals("HOUR")) {
                                        amount = amount + " " + currencyString;
                                        String perHour = String.format(getString(R.string.parkingsuggestionperhour), amount);
                                        parkingTariff.setText(perHour);
                                        return;
                                    } else if (tariffType.equals("DAY")) {
                                        amount = amount + " " + currencyString;
                                        String perDay = String.format(getString(R.string.parkingsuggestionperday), amount);
                                        parkingTariff.setText(perDay);
                                        return;
                                    } else {
                                        parkingTariff.setText("Could not fetch the tariff");
                                    }
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request only logs the error, so the tariff text keeps its
                        // layout value.
                        Log.e(TAG, error.getMessage());
                    }
                }, getActivity().getApplicationContext()
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            // Forwards the fragment's resume to the map, which the map view needs to display after
            // being paused.
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment's own pause runs.
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            // The map is destroyed with the view, and the field is cleared so later lifecycle
            // calls skip a destroyed MapView.
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnFragmentInteractionListener throws a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // The click runs only for the start button and only when the suggestion carries a
        // StartParkingAction. A new StartParkingAction built from the current context and activity
        // is executed, not the suggestion's own action object.
        if (v.getId() == R.id.startParkingButton && mSuggestion.getAction() instanceof StartParkingAction) {
            new StartParkingAction(getContext(), getActivity()).execute();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callback the host activity must provide; attaching fails without it.
         */
        void onFragmentInteraction(Uri uri);
    }
}
