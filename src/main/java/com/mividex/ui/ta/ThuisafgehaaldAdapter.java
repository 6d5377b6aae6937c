/*
 * Feeds the meal list view with one row per meal. Each row shows the image, title, place, category
 * with distance from the last known location, price, the first pickup's date and time window, the
 * request deadline and the portions. Rows are recycled through a holder kept as the view tag, so
 * the optional fields are cleared before binding and a previous meal's values do not carry over.
 * notifyDataSetChanged(List) swaps the data by replacing or clearing the list, then refreshes the
 * view.
 */
package com.mividex.ui.ta;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.api.model.Meal;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.HoricaUtils;
import com.mividex.ui.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.image.ImageLoader;

/**
 * Adapter to display thuis afgehaald list.
 */
public class ThuisafgehaaldAdapter extends BaseAdapter {

	/**
	 * Context used for resources and location lookups.
	 */

	private Context mContext;
	/**
	 * Scratch text rewritten for every bound row; nothing in it carries over between rows.
	 */
	private String productPrice;

	private List<Meal> mealList;
	private LayoutInflater mInflater;

	public ThuisafgehaaldAdapter(final Context context, final List<Meal> mealList) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null list becomes an empty one, so getCount never reads a null list.
        if (mealList != null) {
            this.mealList = mealList;
        } else {
            this.mealList = new ArrayList<Meal>();
        }
    }

	@Override
	public int getCount() {
        return mealList.size();
    }

	@Override
	public long getItemId(final int position) {
        // Row ids are simply the positions.
        return position;
    }

	@Override
	public Meal getItem(final int position) {
        return mealList.get(position);
    }

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        final Meal meal = getItem(position);

        final ViewHolder viewHolder;
        if (view == null) {
            view = mInflater.inflate(R.layout.thuisafgehaald_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imgThuis = (ImageView) view.findViewById(R.id.imgThuis);
            viewHolder.txtMealTitle = (TextView) view.findViewById(R.id.mealTitle);
            viewHolder.txtThuisPlace = (TextView) view.findViewById(R.id.thuisPlace);
            viewHolder.txtThuisDistance = (TextView) view.findViewById(R.id.thuisDistance);
            viewHolder.txtMealPrice = (TextView) view.findViewById(R.id.mealPrice);
            viewHolder.txtPickUpDateTime = (TextView) view.findViewById(R.id.mealPickDateTime);
            viewHolder.txtPorties = (TextView) view.findViewById(R.id.mealPortion);
            viewHolder.txtPickUpUntil = (TextView) view.findViewById(R.id.mealPickOpenUntil);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        if (meal != null) {
            // load image if needed
            final ImageLoader loader = ImageLoader.getInstance(MyOrderApplication.getAppContext());

            loader.displayImage(meal.getImageUrl(), viewHolder.imgThuis, R.drawable.thuisafgehaald_placeholder);

            viewHolder.txtMealTitle.setText(meal.getTitle());
            viewHolder.txtThuisPlace.setText(meal.getPlace());
            // Distance needs a last known location and both cook coordinates above zero. Otherwise
            // the distance field is left empty.
            viewHolder.txtThuisDistance.setText("");
            if (CoreUtils.getLocationService().getLastLocation(mContext) != null) {
                if (meal.getCookLat() > 0 && meal.getCookLng() > 0) {
                    // The text is the meal category, a comma and a space, then the HoricaUtils
                    // distance from the last known latitude and longitude to the cook's
                    // coordinates.
                    viewHolder.txtThuisDistance.setText(meal.getCategory() + ", " + HoricaUtils.getMerchantDistanceString(
                            CoreUtils.getLocationService().getLastLocation(mContext).getLatitude(), CoreUtils.getLocationService().getLastLocation(mContext).getLongitude(),
                            meal.getCookLat(), meal.getCookLng()));
                }
            }

            // The numeric price is turned into plain decimal text before priceFormat combines it
            // with the euro string.
            productPrice = String.valueOf(meal.getPrice());
            if (productPrice != null) {
                viewHolder.txtMealPrice.setText(CoreUtils.priceFormat(mContext, mContext.getResources().getString(R.string.euro), productPrice));
            }
            // These three are cleared first, so a recycled row shows nothing for a meal that has
            // neither pickups nor a request flag.
            viewHolder.txtPickUpDateTime.setText("");
            viewHolder.txtPickUpUntil.setText("");
            viewHolder.txtPorties.setText("");
            // Only the first pickup is shown: its start is reformatted as a date, followed by a
            // space and the time span from start to end when an end exists.
            if (meal.getPickups() != null && !meal.getPickups().isEmpty()) {
                if (!TextUtils.isEmpty(meal.getPickups().get(0).getTimeStart())) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(DateUtils.changeDateFormat(meal.getPickups().get(0).getTimeStart()));

                    if (!TextUtils.isEmpty(meal.getPickups().get(0).getTimeEnd())) {
                        sb.append(" ");
                        sb.append(DateUtils.getTimeFromDates(meal.getPickups().get(0).getTimeStart(), meal.getPickups().get(0).getTimeEnd()));
                    }
                    viewHolder.txtPickUpDateTime.setText(sb.toString());
                }
                // The request deadline is formatted on its own, and portions show as available /
                // total, for example 3 / 10.
                if (!TextUtils.isEmpty(meal.getPickups().get(0).getRequestUntil())) {
                    viewHolder.txtPickUpUntil.setText(DateUtils.formatDateTime(meal.getPickups().get(0).getRequestUntil()));
                }
                viewHolder.txtPorties
                        .setText(meal.getPickups().get(0).getPortionsAvailable() + " / " + meal.getPickups().get(0).getPortionsTotal());
            } else if (meal.getRequest() > 0) {
                viewHolder.txtPickUpDateTime.setText(mContext.getResources().getString(R.string.onrequest));
                viewHolder.txtPickUpUntil.setText("-");
                viewHolder.txtPorties.setText(mContext.getResources().getString(R.string.lbl_portion_zero_of_zero));
            }
        }

        return view;
    }

	/**
	 * A non-null list replaces the current one as given. Null empties the list currently held,
	 * which may be the caller's own list. Then the base class notifies observers so the rows are
	 * rebuilt.
	 */
	public void notifyDataSetChanged(final List<Meal> mealList) {
        if (mealList != null) {
            this.mealList = mealList;
        } else {
            this.mealList.clear();
        }
        super.notifyDataSetChanged();
    }

	private static final class ViewHolder {
		private ImageView imgThuis;
		private TextView txtMealTitle;
		private TextView txtThuisPlace;
		private TextView txtThuisDistance;
		private TextView txtMealPrice;
		private TextView txtPickUpDateTime;
		private TextView txtPickUpUntil;
		private TextView txtPorties;
	}
}
