/*
 * Fills the home screen's merchant-type grid from a list fixed at construction, inflating a tile
 * per type, or reusing a recycled one, with its name and image. Each tile carries its MerchantType
 * as the view tag for the grid's click listener, and the placeholder image is chosen per merchant
 * type.
 */
package com.mividex.ui.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.core.api.model.MerchantType;
import com.mividex.horica.utils.HoricaUtils;

import java.util.List;

import nl.mividex.lib.image.ImageLoader;

/**
 * Tiles of the merchant-type grid on the home screen. Each tile's tag is its MerchantType, which
 * the grid's click listener reads.
 */
public class MerchantTypeAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<MerchantType> merchantTypes;

    public MerchantTypeAdapter(Context context, List<MerchantType> merchantTypes) {
        this.mContext = context;
        this.merchantTypes = merchantTypes;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the grid shows no tiles instead of failing.
        return merchantTypes != null ? merchantTypes.size() : 0;
    }

    @Override
    public MerchantType getItem(int position) {
        return merchantTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing view is inflated; a recycled tile is rebound below with the new type's
        // name and image.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.merchant_type_grid_item, parent, false);
        }
        MerchantType merchantType = getItem(position);
        // Set on every bind so a recycled tile reports the type it now shows.
        convertView.setTag(merchantType);
        ((TextView) convertView.findViewById(R.id.name)).setText(merchantType.getName());
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        // Picked before the load so the same placeholder serves both while an image loads and when
        // the type has no image.
        int placeHolder = HoricaUtils.getListImagePlaceHolder(merchantType, mContext);
        if (!TextUtils.isEmpty(merchantType.getImage())) {
            ImageLoader.getInstance(mContext).displayImage(merchantType.getImage(), image, placeHolder);
        } else {
            image.setImageResource(placeHolder);
        }
        return convertView;
    }
}
