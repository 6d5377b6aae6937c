/*
 * Binds a list of fuel stations to list rows, each showing a logo, name, address with optional
 * distance, opening-time text and a discount marker. getView reuses rows through a ViewHolder kept
 * in the row's tag and fills them from helpers for distance, opening times and the logo. The logo
 * is fetched asynchronously, and the ImageView's tag holds the station it was requested for, so
 * late results for a recycled row are dropped. Tapping a row opens the station screen only when
 * the station is open and has pumps; otherwise it shows a dialog.
 */
package com.mividex.mofuel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.core.IntentEnum;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Schedule;
import com.mividex.core.utils.CoreUtils;

import java.util.Calendar;
import java.util.List;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;

public class FuelStationOverviewListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so the adapter always reads the caller's current list
     * contents.
     */
    private List<FuelStation> mFuelStationList;
    private Context mContext;

    public FuelStationOverviewListAdapter(final Context context, final List<FuelStation> fuelStationList) {
        super();
        this.mFuelStationList = fuelStationList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mFuelStationList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFuelStationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // A null view means no row can be recycled, so a new one is inflated and its child views
        // are looked up once and cached in the tag.
        if (view == null) {

            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fuel_station_info, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.fuel_station_icon);
            viewHolder.name = (TextView) view.findViewById(R.id.fuel_station_name);
            viewHolder.address = (TextView) view.findViewById(R.id.fuel_station_address);
            viewHolder.openingTimes = (TextView) view.findViewById(R.id.fuel_station_opening_times);
            viewHolder.discount = view.findViewById(R.id.fuel_discount);
            // The scale type from the layout is saved because a loaded logo switches the icon to
            // CENTER_INSIDE, and a recycled row must start from the original again.
            viewHolder.iconScaleType = viewHolder.icon.getScaleType();

            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }


        final FuelStation fuelStation = mFuelStationList.get(position);

        long distance;
        String distanceString = "";

        distance = getDistanceToFuelStation(fuelStation);
        // The distance is in whole metres: 850 becomes "(850m)". Above 1000 it is shown in
        // kilometres with two decimals, so 1534 becomes "(1.53km)", while exactly 1000 stays
        // "(1000m)".
        distanceString = String.format("(%dm)", distance);

        if (distance > 1000) {
            distanceString = String.format("(%.2fkm)", ((double) distance / 1000.0));
        }

        viewHolder.discount.setVisibility(fuelStation.showDiscount() ? View.VISIBLE : View.GONE);
        // The discount marker needs both showDiscount() and a non-empty pump list; a null or empty
        // pump list hides it even when a discount is flagged.
        boolean hasPumps = fuelStation.getPumps() != null && fuelStation.getPumps().size() > 0;
        if (!hasPumps) {
            viewHolder.discount.setVisibility(View.GONE);
        }
        String address = fuelStation.getAddress().getStreet() + ", " + fuelStation.getAddress().getCity();
        // The distance is appended only when device location is on; otherwise the address is just
        // "street, city".
        if (isLocationEnabled(view.getContext())) {
            address = address + " " + distanceString;
        }

        // Reset before loading, otherwise a recycled row could keep CENTER_INSIDE from an earlier
        // logo while showing the default icon.
        viewHolder.icon.setScaleType(viewHolder.iconScaleType);
        loadFuelStationLogo(viewHolder.icon, fuelStation);

        viewHolder.name.setText(fuelStation.getName());

        viewHolder.address.setText(address);

        viewHolder.openingTimes.setText(getOpeningTimes(fuelStation));


        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOpen = fuelStation.isOpen();
                boolean hasPumps = fuelStation.getPumps() != null && fuelStation.getPumps().size() > 0;

                // The open check comes first, so a closed station always gets the "closed" message
                // whether or not it has pumps. The pump message appears only for an open station
                // without pumps.
                if (isOpen && hasPumps) {
                    Intent intent = new Intent(IntentEnum.ACTION_FUEL_STATION.getActionString());

                    intent.putExtra("fuelstation", fuelStation);
                    // NEW_TASK lets startActivity work even when the adapter's context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } else if(!isOpen) {
                    MOCustomAlertDialog.show(v.getContext(), v.getContext().getString(R.string.fuelingstationclosed), v.getContext().getString(R.string.ok));
                } else {
                    MOCustomAlertDialog.show(v.getContext(), v.getContext().getString(R.string.fuelingstationunavailablemessage), v.getContext().getString(R.string.ok));
                }
            }
        });

        return view;
    }

    private void loadFuelStationLogo(final ImageView view, final FuelStation fuelStation) {

        // The tag marks which station this ImageView is now showing; callbacks compare it by
        // identity and return early if the row was rebound meanwhile.
        view.setTag(fuelStation);
        view.setImageResource(R.drawable.gasstation_icon);
        if (fuelStation.getMedias() != null) {
            for (Media media : fuelStation.getMedias()) {
                // Only the first media titled "logo" is loaded. With no such media, the default
                // icon is shown.
                if (media.getTitle().equals("logo")) {
                    downloadImage(media.getUrl(), view.getContext(), new DataLoadListener() {
                        @Override
                        public void onDataLoad(Object data) {
                            // A null bitmap counts as success here and falls back to the default
                            // icon. For example, an exception with a null message leaves
                            // errorMessage empty and arrives as onDataLoad(null).
                            if (view.getTag() != fuelStation) {
                                return;
                            }
                            if (data != null) {
                                view.setImageBitmap((Bitmap) data);
                                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            } else {
                                view.setImageResource(R.drawable.gasstation_icon);
                            }
                        }

                        @Override
                        public void onError(Object errorMessage) {
                            if (view.getTag() != fuelStation) {
                                return;
                            }
                            view.setImageResource(R.drawable.gasstation_icon);
                        }
                    });

                    break;
                }
            }
        }
    }

    private String getOpeningTimes(FuelStation fuelStation) {
        // Stays empty when the station is open with pumps but no schedule matches today, or when
        // schedules are null.
        String openUntilText = "";

        if (!fuelStation.isOpen()) {
            openUntilText = mContext.getString(R.string.closed);
        } else {
            boolean hasPumps = fuelStation.getPumps() != null && fuelStation.getPumps().size() > 0;
            if (!hasPumps) {
                openUntilText = mContext.getString(R.string.fuelingstationunavailable);
            } else {
                if (fuelStation.getSchedules() != null) {
                    // Calendar numbers days from Sunday = 1 to Saturday = 7, so schedule.getDay()
                    // must use the same numbering to match.
                    int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    // The loop does not break, so if several open schedules match today, the last
                    // one's closing time is shown.
                    for (Schedule schedule : fuelStation.getSchedules()) {
                        if (schedule.getDay() == dayOfWeek && schedule.isOpen()) {
                            openUntilText = mContext.getString(R.string.fuelingopenuntil) + " " + schedule.getTo();
                        }
                    }
                }
            }

        }
        return openUntilText;
    }

    private long getDistanceToFuelStation(FuelStation fuelStation) {

        // Distance is measured from the coordinates held by the location service, not from each
        // station to the others.
        Double homeLatitude = CoreUtils.getLocationService().getNL_LATITUDE();
        Double homeLongitude = CoreUtils.getLocationService().getNL_LONGITUDE();

        // The station location is stored as "latitude,longitude"
        String[] latLon = fuelStation.getAddress().getLocation().split(",");
        Double latitudeFuelStation = Double.parseDouble(latLon[0]);
        Double longitudeFuelStation = Double.parseDouble(latLon[1]);

        // The result is rounded to a whole number, which getView treats as metres.
        long distance = Math.round(CoreUtils.getHaversineDistance(homeLatitude, latitudeFuelStation, homeLongitude, longitudeFuelStation, 0, 0));
        return distance;
    }

    /**
     * Starts the load and returns the loader at once; the adapter ignores the returned loader. The
     * listener is called from onPostExecute: a non-empty errorMessage sends onError, anything else
     * sends onDataLoad with the bitmap or null. A null listener is skipped.
     */
    public DataLoader downloadImage(final String url, final Context mContext, final DataLoadListener listener) {
        DataLoader dataLoader = new DataLoader() {
            @Override
            public Object doDBCall() {
                Bitmap bitmap = null;
                try {
                    // Only the message of a thrown exception is kept; the bitmap stays null in
                    // that case.
                    bitmap = ImageLoader.getInstance(mContext).getBitmap(url, 0, 0);

                } catch (Exception e) {
                    errorMessage = e.getMessage();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(listener != null){
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }

            }
        };
        dataLoader.executeAsync();
        return dataLoader;
    }

    public static boolean isLocationEnabled(Context context) {

        boolean enabled = true;
        int locationMode = 0;
        // From KitKat on, the LOCATION_MODE setting decides. If it cannot be read, locationMode
        // stays 0, which is LOCATION_MODE_OFF, so location counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat, location counts as enabled when the allowed-providers list is
            // non-null and non-empty.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            enabled = !TextUtils.isEmpty(locationProviders);
        }

        return enabled;
    }

    /**
     * Cached child views for one row, stored in the row's tag so that recycled rows skip the
     * findViewById lookups.
     */
    private static final class ViewHolder {
        private ImageView icon;
        private ImageView.ScaleType iconScaleType;
        private TextView name;
        private TextView address;
        private TextView openingTimes;
        private View discount;
    }
}
