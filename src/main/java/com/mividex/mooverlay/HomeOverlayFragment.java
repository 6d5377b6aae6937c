/*
 * Shows a full-screen blurred dialog with a profile picture, shortcut buttons and a list of
 * parking and fuel suggestion cards built from the device's location. On each resume it loads the
 * user profile and fills the shared items list with a header and a loading placeholder per
 * section. A one-shot location listener then starts the fuel-station and parking-session requests,
 * and each response replaces the placeholder after its header. Button clicks go through a one-time
 * preference prompt, store a returnIntent and dismiss; dismiss() then starts that intent or tells
 * the OverlayDismissListener.
 */
package com.mividex.mooverlay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.IntentEnum;
import com.mividex.core.Location.LocationService;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.NearbyLocation;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.User;
import com.mividex.core.api.utils.Log;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.image.ImageEditActivity;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.widget.CircularImageView;
import com.mividex.mooverlay.adapter.ContentListAdapter;
import com.mividex.mooverlay.adapter.VerticalSpaceItemDecoration;
import com.mividex.mooverlay.model.MOAHomeOverlayFuel;
import com.mividex.mooverlay.model.MOAHomeOverlayHeader;
import com.mividex.mooverlay.model.MOAHomeOverlayLoading;
import com.mividex.mooverlay.model.MOAHomeOverlayLocationServices;
import com.mividex.mooverlay.model.MOAHomeOverlayStartParking;
import com.mividex.mooverlay.model.MOAHomeOverlayStopParking;

import fr.tvbarthel.lib.blurdialogfragment.SupportBlurDialogFragment;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;

/**
 * Handles two kinds of clicks: View clicks come from the close button, avatar and shortcut
 * buttons, and OverlayClickListener callbacks come from cards inside the list.
 */
public class HomeOverlayFragment extends SupportBlurDialogFragment implements View.OnClickListener, ContentListAdapter.OverlayClickListener {

    private CircularImageView userImg;
    private RecyclerView contentList;
    private ContentListAdapter adapter;

    /**
     * Notified when the overlay closes without navigating anywhere: from dismiss() when no
     * returnIntent is set, and from onCancel().
     */
    public interface OverlayDismissListener {
        void overlayDismissed();
    }

    /**
     * Backing list handed to every ContentListAdapter built here. Network callbacks find entries
     * by the position of a header object and edit them in place.
     */
    private List<Object> items;

    /**
     * Kept as fields so callbacks can find their section with indexOf(header) after other sections
     * have grown or shrunk.
     */
    private MOAHomeOverlayHeader parkingHeader;
    private MOAHomeOverlayHeader fuelHeader;
    private MOAHomeOverlayHeader shopHeader;

    private OverlayDismissListener listener;

    /**
     * The pending one-shot location listener, or null when none is registered. onPause and
     * loadLocationInfo remove it before it can fire late.
     */
    private LocationService.OnUpdateLocationChange locationListener;

    public OverlayDismissListener getListener() {
        return listener;
    }

    public void setListener(OverlayDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // imageView and userImg below are looked up from the same R.id.imgUser view, so the border
        // set here applies to the clickable avatar.
        final View view = inflater.inflate(R.layout.fragment_home_overlay, container, false);
        CircularImageView imageView = (CircularImageView)view.findViewById(R.id.imgUser);
        imageView.setBorderWidth(ImageEditActivity.dpToPixels(2));

        // Recycler for content
        contentList = (RecyclerView)view.findViewById(R.id.list);
        // The list starts empty here and is filled by loadLocationInfo from onResume.
        contentList.setLayoutManager(new LinearLayoutManager(getContext()));

        items = new ArrayList<>();
        adapter = new ContentListAdapter(items, this);
        contentList.setAdapter(adapter);
        // Adds a 5 dp vertical gap between cards, converted to pixels by
        // ImageEditActivity.dpToPixels.
        contentList.addItemDecoration(new VerticalSpaceItemDecoration(ImageEditActivity.dpToPixels(5)));

        userImg = (CircularImageView)view.findViewById(R.id.imgUser);

        // Set listeners
        view.findViewById(R.id.suggestions_close).setOnClickListener(this);
        userImg.setOnClickListener(this);

        view.findViewById(R.id.wallet).setOnClickListener(this);
        view.findViewById(R.id.transactions).setOnClickListener(this);
        view.findViewById(R.id.tickets).setOnClickListener(this);
        view.findViewById(R.id.loyaltyCards).setOnClickListener(this);

        return view;
    }

    /**
     * Logs each list entry's toString at error level, framed by start and end markers.
     */
    private void printItems()
    {
        Log.e("OVERLAY","START OF ARRAY");
        for(Object item : items) {
            Log.e("OVERLAY",item.toString());
        }
        Log.e("OVERLAY","END OF ARRAY");
    }

    /**
     * Fetches the user's details. On success it pushes the user to MyOrderStateChangeManager and
     * loads their image into the avatar, with a placeholder drawable. On error it shows the error
     * message as an ERROR notification.
     */
    private void loadProfilePicture() {
        // Load new profile picture
        Response.Listener<User> success = new Response.Listener<User>() {
            @Override
            public void onResponse(User user) {
                if (user != null && HomeOverlayFragment.this != null) {
                    MyOrderStateChangeManager.getInstance().updateUser(user, true);
                    ImageLoader.getInstance(getContext()).displayImage( user.getImage(), userImg, R.drawable.ic_profile_placeholder);
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                if (e != null) {
                    // Show popup
                    MyOrderStateChangeManager.getInstance().showCustomMessage(e.getMessage(), MONotification.NotificationType.ERROR);
                }
            }
        };

        ApiManager.getInstance().getAuthDAO().getUserDetails(success, error, getContext());
    }

    /**
     * With parkingOnly false it rebuilds the whole list. With parkingOnly true it keeps the list
     * and only re-requests the parking section, whose header must still be in place with a
     * placeholder after it.
     */
    private void loadLocationInfo(final boolean parkingOnly) {

        // Reset items
        if (!parkingOnly) {
            items.clear();
            adapter.notifyDataSetChanged();
        }

        // When location is off, the list gets a single location-services card instead (see the
        // else branch).
        if (ContentListAdapter.isLocationEnabled(getContext())) {
            if (!parkingOnly) {
                // Add loading items
                parkingHeader = new MOAHomeOverlayHeader(getString(R.string.overlaypark), false, R.drawable.ic_parking_home, 0);
                items.add(parkingHeader);
                items.add(new MOAHomeOverlayLoading());
                fuelHeader = new MOAHomeOverlayHeader(getString(R.string.overlayfuel), true, R.drawable.ic_tanken, 1);
                items.add(fuelHeader);
                items.add(new MOAHomeOverlayLoading());
                shopHeader = new MOAHomeOverlayHeader(getString(R.string.overlayorderhere), true, 0, 2);
                adapter.notifyItemRangeChanged(0, 4);
            }

            // Removes any earlier listener first, so repeated resumes or a parking refresh never
            // leave two listeners firing requests.
            if (locationListener != null) {
                CoreUtils.getLocationService().removeOnUpdateLocationChangeListener(locationListener);
            }
            locationListener = new LocationService.OnUpdateLocationChange() {
                @Override
                public void newLocationChange(Location location) {
                    // Unregisters itself and stops quick updates on the first fix, so the requests
                    // below run once per loadLocationInfo call.
                    CoreUtils.getLocationService().removeOnUpdateLocationChangeListener(this);
                    locationListener = null;
                    CoreUtils.getLocationService().turnOffQuickLocationUpdate(getContext());

                    if (!parkingOnly) {
                        Response.Listener<List<FuelStation>> success = new Response.Listener<List<FuelStation>>() {
                            @Override
                            public void onResponse(List<FuelStation> stations) {
                                synchronized (items) {
                                    // Removes the placeholder after the fuel header and inserts
                                    // one card per station from that spot. With fuelHeader at 2
                                    // and two stations, the placeholder at 3 goes and the stations
                                    // land at 3 and 4. An empty or null list yields one
                                    // MOAHomeOverlayFuel(null) card.
                                    items.remove(items.indexOf(fuelHeader)+1);
                                    if (stations != null && stations.size() > 0) {
                                        for (int i = 0; i < stations.size(); i++) {
                                            FuelStation station = stations.get(i);
                                            items.add(items.indexOf(fuelHeader)+1+i, new MOAHomeOverlayFuel(station));
                                        }
                                    } else {
                                        items.add(items.indexOf(fuelHeader)+1, new MOAHomeOverlayFuel(null));
                                    }
                                    // Each result sets up a new adapter over the same list on the
                                    // RecyclerView, so every row rebinds instead of getting range
                                    // notifications.
                                    adapter = new ContentListAdapter(items, HomeOverlayFragment.this);
                                    contentList.setAdapter(adapter);
                                }
                            }
                        };

                        Response.ErrorListener error = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                synchronized (items) {
                                    // On failure the placeholder becomes a
                                    // MOAHomeOverlayFuel(null) card, the same card an empty result
                                    // gets.
                                    items.remove(items.indexOf(fuelHeader)+1);
                                    items.add(items.indexOf(fuelHeader)+1, new MOAHomeOverlayFuel(null));
                                    adapter = new ContentListAdapter(items, HomeOverlayFragment.this);
                                    contentList.setAdapter(adapter);
                                }
                            }
                        };

                        // The location goes as a "latitude,longitude" string, so a fix at 1.5,
                        // 2.25 is sent as "1.5,2.25".
                        ApiManager.getInstance().getFuelDAO().getFuelStations(2, location.getLatitude() + "," + location.getLongitude(), success, error, getContext());
                    }

                    // Add parking information
                    Response.Listener<ParkingSession> successParking = new Response.Listener<ParkingSession>() {
                        @Override
                        public void onResponse(ParkingSession session) {
                            // Replace loading item
                            if (session != null && session.getPointId() != null && !session.getPointId().equalsIgnoreCase("0")) {
                                synchronized (items) {
                                    items.remove(items.indexOf(parkingHeader) + 1);
                                    items.add(items.indexOf(parkingHeader) + 1, new MOAHomeOverlayStopParking(session));
                                    adapter = new ContentListAdapter(items, HomeOverlayFragment.this);
                                    contentList.setAdapter(adapter);
                                }
                            } else {
                                Response.Listener<List<NearbyLocation>> success = new Response.Listener<List<NearbyLocation>>() {
                                    @Override
                                    public void onResponse(List<NearbyLocation> nearbyLocations) {
                                        // Takes the first nearby location whose merchant type id
                                        // equals "9". If none matches or the list is null,
                                        // validLocation stays null and the start-parking card is
                                        // built with null.
                                        NearbyLocation validLocation= null;
                                        if (nearbyLocations != null) {
                                            for (NearbyLocation loc : nearbyLocations){
                                                if (loc.getMerchantTypeId().equalsIgnoreCase("9")) {
                                                    validLocation = loc;
                                                    break;
                                                }
                                            }
                                        }

                                        synchronized (items) {
                                            items.remove(items.indexOf(parkingHeader) + 1);
                                            items.add(items.indexOf(parkingHeader) + 1, new MOAHomeOverlayStartParking(validLocation));
                                            adapter = new ContentListAdapter(items, HomeOverlayFragment.this);
                                            contentList.setAdapter(adapter);
                                        }
                                    }
                                };

                                Response.ErrorListener error = new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        synchronized (items) {
                                            items.remove(items.indexOf(parkingHeader) + 1);
                                            // Marked not loaded so the card can tell a failed
                                            // lookup apart from a lookup that found no location;
                                            // the session-error path below builds the same card.
                                            MOAHomeOverlayStartParking update = new MOAHomeOverlayStartParking(null);
                                            update.setNotLoaded(true);
                                            items.add(items.indexOf(parkingHeader) + 1, update);
                                            adapter = new ContentListAdapter(items, HomeOverlayFragment.this);
                                            contentList.setAdapter(adapter);
                                        }
                                    }
                                };

                                ApiManager.getInstance().getNearbyLocationDAO().getNearbyLocations(location.getLatitude() + "," + location.getLongitude(), success, error, getContext());
                            }
                        }
                    };

                    Response.ErrorListener errorParking = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            synchronized (items) {
                                items.remove(items.indexOf(parkingHeader) + 1);
                                MOAHomeOverlayStartParking update = new MOAHomeOverlayStartParking(null);
                                update.setNotLoaded(true);
                                items.add(items.indexOf(parkingHeader) + 1, update);
                                adapter = new ContentListAdapter(items, HomeOverlayFragment.this);
                                contentList.setAdapter(adapter);
                            }
                        }

                    };

                    // The session request runs on every location fix, in both modes. The fuel
                    // request above runs only when parkingOnly is false.
                    ApiManager.getInstance().getParkingSessionDAO().getParkingCurrentSession(successParking, errorParking, getContext());
                }

                @Override
                public void gpsStatusChanged() {
                }
            };
            CoreUtils.getLocationService().addOnUpdateLocationChangeListener(locationListener);

            // Quick updates are switched on after the listener is added, and switched off again
            // when the first fix arrives or in onPause.
            CoreUtils.getLocationService().turnOnQuickLocationUpdate(getContext());

        } else {
            // Reached only when location is off. After a full reset the list is empty, so this
            // card goes in at index 0.
            items.add(new MOAHomeOverlayLocationServices());
            adapter.notifyItemInserted(0);
        }
    }

    /**
     * Reads the current coordinates from the location service and parses the merchant location as
     * "lat,lon", so "1.5,2.25" gives 1.5 and 2.25. It returns the rounded result of
     * CoreUtils.getHaversineDistance. A location string without a comma makes latLon[1] throw.
     */
    private long getDistanceToMerchant(Merchant merchant) {
        Double lat = CoreUtils.getLocationService().getNL_LATITUDE();
        Double lon = CoreUtils.getLocationService().getNL_LONGITUDE();

        String loc = merchant.getAddress().getLocation();
        String[] latLon = loc.split(",");
        Double merchantLat = Double.parseDouble(latLon[0]);
        Double merchantLon = Double.parseDouble(latLon[1]);

        long distanceInMeters = Math.round(CoreUtils.getHaversineDistance(lat, merchantLat, lon, merchantLon, 0, 0));

        return distanceInMeters;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from another screen refreshes both the suggestions
        // and the avatar.
        loadLocationInfo(false);
        loadProfilePicture();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a pending location fix so no requests start, and quick updates stop, while the
        // overlay isn't in front.
        if (locationListener != null) {
            CoreUtils.getLocationService().removeOnUpdateLocationChangeListener(locationListener);
            CoreUtils.getLocationService().turnOffQuickLocationUpdate(getContext());
            locationListener = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent background lets the blurred screen behind show through. requestFeature
        // has to run before the dialog's content view is set, which is why it happens here.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if(dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the dialog window to full screen. It is set in onStart because the window
            // must exist first.
            dialog.getWindow().setLayout(width, height);
        }
        // The action bar is hidden while the overlay is up and shown again in onDismiss.
        getActivity().getActionBar().hide();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getActivity().getActionBar().show();
    }

    /**
     * These three hooks set the blur library's parameters: blur the action bar too, downscale by 8
     * before blurring, blur radius 12.
     */
    @Override
    protected boolean isActionBarBlurred() {
        return true;
    }

    @Override
    protected float getDownScaleFactor() {
        return 8;
    }

    @Override
    protected int getBlurRadius() {
        return 12;
    }

    private Intent returnIntent;
    @Override
    public void onClick(View v) {
        // Cleared first so a close click, or a prompt left without a choice, never reuses an
        // intent from an earlier click.
        returnIntent = null;
        if (v.getId() == R.id.suggestions_close) {
            performPopupCheck(new Runnable() {
                @Override
                public void run() {
                    HomeOverlayFragment.this.dismiss();
                }
            });
        } else if (!MyOrder.getInstance().isValidLogin()) {
            performPopupCheck(new Runnable() {
                @Override
                public void run() {
                    returnIntent = new Intent(IntentEnum.ACTION_LOGIN.getActionString());
                    HomeOverlayFragment.this.dismiss();
                }
            });
        } else if (v.getId() == R.id.imgUser) {
            performPopupCheck(new Runnable() {
                @Override
                public void run() {
                    returnIntent = new Intent(IntentEnum.ACTION_PROFILE_SETTINGS.getActionString());
                    HomeOverlayFragment.this.dismiss();
                }
            });
        } else if (v.getId() == R.id.wallet) {
            performPopupCheck(new Runnable() {
                @Override
                public void run() {
                    returnIntent = new Intent(IntentEnum.ACTION_PAYMENT_MENU.getActionString());
                    HomeOverlayFragment.this.dismiss();
                }
            });
        } else if (v.getId() == R.id.transactions) {
            performPopupCheck(new Runnable() {
                @Override
                public void run() {
                    returnIntent = new Intent(IntentEnum.ACTION_TRANSACTION.getActionString());
                    HomeOverlayFragment.this.dismiss();
                }
            });
        } else if (v.getId() == R.id.tickets) {
            performPopupCheck(new Runnable() {
                @Override
                public void run() {
                    returnIntent = new Intent(IntentEnum.ACTION_TICKETS.getActionString());
                    HomeOverlayFragment.this.dismiss();
                }
            });
        } else if (v.getId() == R.id.loyaltyCards) {
            performPopupCheck(new Runnable() {
                @Override
                public void run() {
                    returnIntent = new Intent(IntentEnum.ACTION_LOYALTY_CARD.getActionString());
                    HomeOverlayFragment.this.dismiss();
                }
            });
        }
    }

    /**
     * Asks once whether suggestions should keep showing, then runs finishAction. The stored
     * "showSuggestions" key suppresses the prompt from then on. Both buttons save their answer
     * before running the action. If the dialog closes without a button, nothing runs.
     */
    private void performPopupCheck(final Runnable finishAction) {
        final SharedPreferences sharedPref = MOSettingManager.getInstance(getContext()).getUserSharedPreference();
        if (!sharedPref.contains("showSuggestions")) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.overlayshowtitle)
                    .setMessage(R.string.overlayshowmessage)
                    .setPositiveButton(R.string.overlayshowconfirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // commit() writes the preference synchronously, so the key exists
                            // before finishAction dismisses the overlay.
                            sharedPref.edit().putBoolean("showSuggestions", true).commit();
                            finishAction.run();
                        }
                    })
                    .setNegativeButton(R.string.overlayshowdeny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sharedPref.edit().putBoolean("showSuggestions", false).commit();
                            finishAction.run();
                        }
                    })
                    .create();
            dialog.show();
        } else {
            finishAction.run();
        }
    }

    /**
     * Runs the base dismiss first, then starts returnIntent as a new task with flags telling the
     * target not to add to the back stack and to clear the fragment stack. When no intent is set,
     * the listener is notified instead.
     */
    @Override
    public void dismiss(){
        super.dismiss();
        if (returnIntent != null) {
            returnIntent.putExtra("allowToAddBackStack", false);
            returnIntent.putExtra("clearFragmentStack", true);
            returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(returnIntent);
        } else if (listener != null) {
            listener.overlayDismissed();
        }
    }

    /**
     * Back or an outside tap cancels the dialog and only notifies the listener. No intent is
     * started from here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.overlayDismissed();
        }
    }

    @Override
    public void openFuelStation(FuelStation fuelStation) {

        // The station opens only if it is open and has at least one pump. If it is closed, the
        // closed message wins even when it has no pumps. An open station with a null or empty pump
        // list gets the unavailable message.
        boolean isOpen = fuelStation.isOpen();
        boolean isAvailable = false;
        if (fuelStation.getPumps() != null && fuelStation.getPumps().size() > 0) {
            isAvailable = true;
        }

        if (isOpen && isAvailable) {
            // returnIntent is cleared so dismiss() starts nothing itself. The listener is told of
            // the dismissal before the station's own intent is started below.
            returnIntent = null;
            dismiss();

            Intent intent = new Intent(IntentEnum.ACTION_FUEL_STATION.getActionString());
            intent.putExtra("fuelstation", fuelStation);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (!isOpen){
            MOCustomAlertDialog.show(getContext(), getContext().getString( R.string.fuelingstationclosed ), getContext().getString( R.string.ok ));
        } else {
            MOCustomAlertDialog.show(getContext(), getContext().getString( R.string.fuelingstationunavailablemessage ), getContext().getString( R.string.ok ));
        }
    }

    @Override
    public void showFuelStations() {
        returnIntent = null;
        dismiss();

        Intent intent = new Intent( IntentEnum.ACTION_FUEL.getActionString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void openParking() {
        returnIntent = null;
        dismiss();

        Intent intent = new Intent( IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void openSettings(){
            returnIntent = null;
            dismiss();

            // Opens the system location settings. Unlike the other launches, this intent has no
            // NEW_TASK flag.
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(myIntent);
    }

    @Override
    public void stopParking(final ParkingSession session) {
        returnIntent = null;
        dismiss();

        Intent intent = new Intent( IntentEnum.ACTION_STOP_PARKING.getActionString());
        intent.putExtra(ParkingSession.class.getSimpleName(), session);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void extendParking(final ParkingSession session) {
        // Extending goes through the same external parking screen; the session argument isn't
        // used.
        openParking();
    }

    @Override
    public void parkingSessionEnded() {
        // Assumes the parking header is at index 0 and its card at 1, as loadLocationInfo lays
        // them out. It shows loading there and re-fetches only the parking section.
        items.remove(1);
        items.add(1, new MOAHomeOverlayLoading());
        adapter.notifyItemChanged(1);
        loadLocationInfo(true);
    }

    @Override
    public void openShops() {
        returnIntent = null;
        dismiss();

        Intent intent = new Intent( IntentEnum.ACTION_MERCHANT_TYPE_LIST.getActionString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void openShop(Merchant merchant) {
        returnIntent = null;
        dismiss();

        Intent intent = new Intent( IntentEnum.ACTION_MERCHANT_DETAIL_EXTERNAL.getActionString());
        // Only the merchant id is passed; the detail screen looks the merchant up by that id.
        intent.putExtra("id",merchant.getId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
