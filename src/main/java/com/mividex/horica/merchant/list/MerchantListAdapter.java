/*
 * Builds merchant list rows. Each row shows the merchant's logo or a placeholder chosen by
 * merchant type, plus its name, address, a distance or nationwide label, a closed label, a
 * favourite mark, a fulfilment-method icon, and counts of products on sale and coupons. The
 * merchant list and the user position are adapter state that getView reads on every bind. The
 * methods that replace the list, append to it or move the position all end in
 * BaseAdapter.notifyDataSetChanged so the rows redraw. Rows are recycled through a ViewHolder kept
 * as the view tag, so each bind must reset every widget an earlier merchant may have changed.
 */
package com.mividex.horica.merchant.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Address;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantExtraInfo;
import com.mividex.core.utils.AnimationUtils;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaUtils;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.image.ImageLoader;

public class MerchantListAdapter extends BaseAdapter {
    /**
     * Highest position that has played the entry animation. It starts at -1 so that position 0
     * animates. No list update resets it, so rows that reappear after scrolling back, or after new
     * data arrives, do not animate again.
     */
    private int lastAnimatedPosition = -1;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int resourceId;
    /**
     * User coordinates used as the origin of each row's distance text; they change only through
     * notifyDataSetChanged(double, double).
     */
    private double currentLatitude;
    private double currentLongitude;

    /**
     * Starts as an empty list so getCount and clear() never meet null. notifyDataSetChanged(List)
     * later swaps in the caller's own list object, not a copy.
     */
    private List<Merchant> merchantList;

    public MerchantListAdapter(Context context, int resourceId, double currentLatitude, double currentLongitude) {
        super();
        this.resourceId = resourceId;
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        intiAdapter(currentLatitude, currentLongitude);
    }

    private void intiAdapter(double currentLatitude, double currentLongitude) {
        merchantList = new ArrayList<Merchant>();
        this.currentLatitude = currentLatitude;
        this.currentLongitude = currentLongitude;
    }

    /** Holder class to avoid repeating findViewById calls */
    private static final class ViewHolder {
        private ImageView imgMerchant;
        private ImageView favImage;
        private ImageView methodTypeLocale;
        private ImageView methodTypeTakeAway;
        private ImageView methodTypeDelivery;
        private TextView txtMerchantDistanceToGo;
        private TextView txtMerchantName;
        private TextView txtMerchantAddress;
        private TextView couponNo;
        private TextView offerNo;
        private ImageView imgCoupon;
        private ImageView imgOffer;
        private TextView status;
    }

    @Override
    public int getCount() {
        return merchantList != null ? merchantList.size() : 0;
    }

    @Override
    public Merchant getItem(int position) {
        return merchantList.get(position);
    }

    /**
     * Returns the live list rather than a copy, so changes made through it appear on the next
     * redraw.
     */
    public List<Merchant> getAllMerchants(){
        return merchantList;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot rather than a merchant and shifts
        // when earlier items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // A row is inflated only when no recycled view is passed in. The offer count and icon
        // start invisible, and the back and front layers are set up only here, because recycled
        // rows keep these settings.
        if (v == null) {
            v = mInflater.inflate(resourceId, parent, false);
            holder = new ViewHolder();
            holder.imgMerchant = v.findViewById(R.id.imgMerchant);
            holder.txtMerchantDistanceToGo = v.findViewById(R.id.txtMerchantDistancetogo);
            holder.txtMerchantName = v.findViewById(R.id.merchantName);
            holder.txtMerchantAddress = v.findViewById(R.id.merchantAddress);
            holder.couponNo = v.findViewById(R.id.product_coupon_count);
            holder.offerNo = v.findViewById(R.id.product_offer);
            holder.offerNo.setVisibility(View.INVISIBLE);
            holder.imgCoupon = v.findViewById(R.id.img_coupon);
            holder.imgOffer = v.findViewById(R.id.img_product_offer);
            holder.imgOffer.setVisibility(View.INVISIBLE);
            holder.methodTypeLocale = v.findViewById(R.id.fullfilmentMethodTypeLocale);
            holder.methodTypeTakeAway = v.findViewById(R.id.fullfilmentMethodTypeTakeAway);
            holder.methodTypeDelivery = v.findViewById(R.id.fullfilmentMethodTypeDelivery);
            holder.favImage = v.findViewById(R.id.fav_image);
            holder.status = v.findViewById(R.id.txtStatus);
            v.findViewById(R.id.back).setVisibility(View.VISIBLE);
            v.findViewById(R.id.front).setBackgroundColor(Color.WHITE);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Merchant merchant = getItem(position);

        // Takes the URL of the first media titled exactly "logo". The loop stops at that entry
        // even when its URL is empty, so a later logo entry is never used and the placeholder is
        // shown instead.
        String logoUrl = null;
        if (merchant.getMedias() != null) {
            for (Media media : merchant.getMedias()) {
                if ("logo".equals(media.getTitle())) {
                    if(!TextUtils.isEmpty(media.getUrl())){
                        logoUrl = media.getUrl();
                    }
                    break;
                }
            }
        }

        // The placeholder depends on the merchant type, and the same placeholder is also handed to
        // ImageLoader along with the logo URL.
        if(TextUtils.isEmpty(logoUrl)){
            holder.imgMerchant.setImageResource(HoricaUtils.getListImagePlaceHolder(merchant.getType(), this.mContext));
        } else {
            ImageLoader.getInstance(this.mContext).displayImage(logoUrl, holder.imgMerchant, HoricaUtils.getListImagePlaceHolder(merchant.getType(), this.mContext));
        }


        //Open or closed.
        if(merchant.getExtraInfo() == null || merchant.getExtraInfo().isOpen()) {
            // The closed label shows only when extra info exists and reports the merchant as not
            // open; missing extra info counts as open.
            holder.status.setVisibility(View.GONE);
        } else {
            holder.status.setVisibility(View.VISIBLE);
        }

        // The sale count and its icon use INVISIBLE rather than GONE, so they keep their space and
        // rows with and without offers share one layout.
        if (merchant.getNumberOfProductsOnSale() > 0) {
            holder.offerNo.setVisibility(View.VISIBLE);
            holder.offerNo.setText("" + merchant.getNumberOfProductsOnSale());
            holder.imgOffer.setVisibility(View.VISIBLE);
        } else {
            holder.offerNo.setVisibility(View.INVISIBLE);
            holder.imgOffer.setVisibility(View.INVISIBLE);
        }

        // Favourite state is looked up on every bind through the favourites DAO by merchant id; it
        // is not stored on the row.
        boolean isfavorite = ApiManager.getInstance().getFavouriteDAO().isMerchantFavorite(merchant.getId());
        if (isfavorite) {
            holder.favImage.setVisibility(View.VISIBLE);
        } else {
            holder.favImage.setVisibility(View.GONE);
        }

        List<FulfillmentMethod> methodList = merchant.getFulfillmentMethods();

        // All three icons are hidden first so a recycled row drops the icons of its previous
        // merchant. Each recognised method hides the other two, so only the last recognised method
        // in the list stays visible, and unknown types change nothing. For example, PICKUP
        // followed by DELIVERY leaves only the delivery icon.
        holder.methodTypeTakeAway.setVisibility(View.GONE);
        holder.methodTypeLocale.setVisibility(View.GONE);
        holder.methodTypeDelivery.setVisibility(View.GONE);
        if (methodList != null) {
            for (FulfillmentMethod method : methodList) {
                if (FulfillmentMethod.FulfillmentMethodTypeEnum.PICKUP.getName().equalsIgnoreCase(method.getType())) {
                    holder.methodTypeTakeAway.setVisibility(View.VISIBLE);
                    holder.methodTypeLocale.setVisibility(View.GONE);
                    holder.methodTypeDelivery.setVisibility(View.GONE);
                } else if (FulfillmentMethod.FulfillmentMethodTypeEnum.DELIVERY.getName().equalsIgnoreCase(method.getType())) {
                    holder.methodTypeDelivery.setVisibility(View.VISIBLE);
                    holder.methodTypeTakeAway.setVisibility(View.GONE);
                    holder.methodTypeLocale.setVisibility(View.GONE);
                } else if (FulfillmentMethod.FulfillmentMethodTypeEnum.TABLE_SERVE.getName().equalsIgnoreCase(method.getType())) {
                    holder.methodTypeLocale.setVisibility(View.VISIBLE);
                    holder.methodTypeDelivery.setVisibility(View.GONE);
                    holder.methodTypeTakeAway.setVisibility(View.GONE);
                }
            }
        }

        holder.txtMerchantName.setText(merchant.getName());

        Address address = merchant.getAddress();

        // Street, house number and city are joined with single spaces, and empty parts are
        // skipped. A missing street leaves a leading space: number "12" and city "Town" give " 12
        // Town".
        if (address != null) {
            StringBuilder fullAddress = new StringBuilder();
            if (!TextUtils.isEmpty(address.getStreet())) {
                fullAddress.append(address.getStreet());
            }
            if (!TextUtils.isEmpty(address.getHouseNumber())) {
                fullAddress.append(" ").append(address.getHouseNumber());
            }
            if (!TextUtils.isEmpty(address.getCity())) {
                fullAddress.append(" ").append(address.getCity());
            }
            holder.txtMerchantAddress.setText(fullAddress);

            // A nationwide merchant shows a fixed label instead of a distance, and its location is
            // not read.
            boolean isNationWide = false;
            if(merchant.getExtraInfo() != null){
                isNationWide = merchant.getExtraInfo().isNationWide();
            }

            if(isNationWide){
                holder.txtMerchantDistanceToGo.setVisibility(View.VISIBLE);
                holder.txtMerchantDistanceToGo.setText(R.string.nationwide);
            } else if (TextUtils.isEmpty(address.getLocation())) {
                    holder.txtMerchantDistanceToGo.setVisibility(View.INVISIBLE);
            } else {
                // A parse failure here is logged and hides the distance, as an empty location does.
                try {
                    double merchantLatitude = Double.valueOf(HoricaUtils.getLat(address.getLocation()));
                    double merchantLongitude = Double.valueOf(HoricaUtils.getLon(address.getLocation()));
                    // A latitude or longitude of exactly 0.0 is treated as no position, and the
                    // distance is hidden.
                    if (merchantLatitude == 0.0 || merchantLongitude == 0.0) {
                        holder.txtMerchantDistanceToGo.setVisibility(View.INVISIBLE);
                    } else {
                        holder.txtMerchantDistanceToGo.setVisibility(View.VISIBLE);
                        holder.txtMerchantDistanceToGo.setText(HoricaUtils.getMerchantDistanceString(currentLatitude, currentLongitude, merchantLatitude, merchantLongitude));
                    }
                } catch (NumberFormatException e) {
                    holder.txtMerchantDistanceToGo.setVisibility(View.INVISIBLE);
                    Log.e(MerchantListAdapter.class.getSimpleName(), "cannot parse location");
                }
            }

        } else {
            // Without an address both texts are emptied, but the distance view keeps whatever
            // visibility the recycled row had.
            holder.txtMerchantAddress.setText("");
            holder.txtMerchantDistanceToGo.setText("");
        }

        MerchantExtraInfo merchantExtraInfo = merchant.getExtraInfo();

        // The coupon count comes from extra info. Missing extra info or a count of zero hides both
        // the count and its icon.
        if (merchantExtraInfo != null && merchantExtraInfo.getCouponsCount() > 0) {
            holder.couponNo.setText("" + merchantExtraInfo.getCouponsCount());
            holder.couponNo.setVisibility(View.VISIBLE);
            holder.imgCoupon.setVisibility(View.VISIBLE);
        } else {
            holder.couponNo.setVisibility(View.INVISIBLE);
            holder.imgCoupon.setVisibility(View.INVISIBLE);
        }

        if(position > lastAnimatedPosition){
            lastAnimatedPosition = position;
            AnimationUtils.enterAnimation(v);
        }
        return v;
    }

    /**
     * A non-null list replaces the current one by reference. Null clears the current list in
     * place, which also empties any list object a caller passed in earlier.
     */
    public void notifyDataSetChanged(List<Merchant> merchantList) {
        if (merchantList != null) {
            this.merchantList = merchantList;
        } else {
            this.merchantList.clear();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Appends a page to the current list, which is the caller's list object if one was set. A null
     * argument is ignored and triggers no redraw.
     */
    public void updateData(List<Merchant> merchantList) {
        if (merchantList != null) {
            this.merchantList.addAll(merchantList);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Moves the distance origin and redraws; the merchants stay as they are.
     */
    public void notifyDataSetChanged(double latitude, double longitude) {
        currentLatitude = latitude;
        currentLongitude = longitude;
        super.notifyDataSetChanged();

    }

    /**
     * Finds the merchant with equals and removes it at that index. For an absent merchant indexOf
     * returns -1, which List.remove(int) rejects with an exception. The no-argument call that
     * follows resolves to BaseAdapter's own notifyDataSetChanged.
     */
    public void removeItem(Merchant merchant){
        merchantList.remove(merchantList.indexOf(merchant));
        this.notifyDataSetChanged();
    }



}
