/*
 * Supplies one list row per meal of a single MealCook, inflating rows from cook_meal_item and
 * reusing them through a ViewHolder kept in each view's tag. The meal list reference is read from
 * the MealCook once, at construction, and positions index it directly. Each row shows the meal
 * image or a placeholder, the place, title and type, and a price formatted with the meal's
 * currency. It also shows the distance from the device's last known location to the cook's
 * coordinates, prefixed with the category when one is set.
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
import com.mividex.core.api.model.MealCook;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.HoricaUtils;

import java.util.List;

import nl.mividex.lib.image.ImageLoader;

public class CookAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Kept for the cook's latitude and longitude, which every row uses as the distance target.
     */
    private MealCook mealCook;
    private List<Meal> mealList;
    private LayoutInflater mInflater;
    private ImageLoader imageLoader;

    public CookAdapter(Context context, MealCook mealCook) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loader is fetched with the application context rather than the adapter's context.
        imageLoader = ImageLoader.getInstance(MyOrderApplication.getAppContext());
        this.mealCook = mealCook;
        // mealCook must not be null here; the dialog only builds this adapter after checking that
        // getMeals returns at least one meal.
        mealList = mealCook.getMeals();
    }

    @Override
    public int getCount() {
        return mealList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so the id that onItemClick receives equals the position.
        return position;
    }

    @Override
    public Meal getItem(int position) {
        return mealList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        Meal meal = getItem(position);
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row its layout params but leaves
            // adding it to the ListView.
            convertView = mInflater.inflate(R.layout.cook_meal_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtThuisPlace = (TextView) convertView.findViewById(R.id.thuisPlace);
            viewHolder.imgThuis = (ImageView) convertView.findViewById(R.id.imgThuis);
            viewHolder.txtThuisDesc = (TextView) convertView.findViewById(R.id.thuisDesc);
            viewHolder.txtThuisAmount = (TextView) convertView.findViewById(R.id.thuisAmount);
            viewHolder.txtThuisFoodType = (TextView) convertView.findViewById(R.id.thuisFoodType);
            viewHolder.txtThuisDistance = (TextView) convertView.findViewById(R.id.thuisDistance);
            // Storing the holder in the tag lets recycled rows skip the six findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Each bound field is overwritten here, so a recycled row shows only this meal's values.
        // When meal is null the view is returned with whatever it last held.
        if (meal != null) {
            // With an empty URL the image view shows the placeholder icon.
            if (!TextUtils.isEmpty(meal.getImageUrl())) {
                imageLoader.displayImage(meal.getImageUrl(), viewHolder.imgThuis,
                        R.drawable.thuisafgehaald_icon);
            } else {
                viewHolder.imgThuis.setImageResource(R.drawable.thuisafgehaald_icon);
            }
            viewHolder.txtThuisPlace.setText(meal.getPlace());
            viewHolder.txtThuisDesc.setText(meal.getTitle());
            viewHolder.txtThuisFoodType.setText(meal.getType());
            // With category "Vegan" and a distance string D the text becomes "Vegan D"; with an
            // empty or null category it is just D.
            if (!TextUtils.isEmpty(meal.getCategory())) {
                viewHolder.txtThuisDistance.setText(meal.getCategory()
                        + " "
                        + HoricaUtils.getMerchantDistanceString(CoreUtils.getLocationService()
                                .getLastLocation(mContext).getLatitude(),
                                CoreUtils.getLocationService().getLastLocation(mContext)
                                        .getLongitude(), mealCook.getLat().doubleValue(),
                                mealCook.getLng().doubleValue()));
            } else {
                viewHolder.txtThuisDistance.setText(HoricaUtils.getMerchantDistanceString(
                        CoreUtils.getLocationService().getLastLocation(mContext).getLatitude(),
                        CoreUtils.getLocationService().getLastLocation(mContext).getLongitude(),
                        mealCook.getLat().doubleValue(), mealCook.getLng().doubleValue()));
            }
            // The numeric price is turned into a String first, because priceFormat takes the
            // amount as text along with the currency.
            viewHolder.txtThuisAmount.setText(CoreUtils.priceFormat(mContext, meal.getCurrency(),
                    String.valueOf(meal.getPrice())));
        }
        return convertView;
    }

    private static final class ViewHolder {
        private TextView txtThuisPlace;
        private ImageView imgThuis;
        private TextView txtThuisDesc;
        private TextView txtThuisAmount;
        private TextView txtThuisFoodType;
        private TextView txtThuisDistance;
    }
}
