package com.mividex.loyaltycard.tamplate;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.loyaltycard.R;

import java.util.List;

import nl.mividex.lib.image.ImageLoader;

/**
 * This is {@link LoyaltyCardTemplateFragment} Class Adapter.
 * Which show all LoyaltyCard Template
 */
public class LoyaltyCardTemplateAdapter extends BaseAdapter {

    private LayoutInflater mInflator;
    private List<LoyaltyCard> cards;
    private int resourceId;
    private Context mContext;

    /**
     * <pre>
     *      Default Constructor
     *  Inializes all parameters and assignes those paramenters to the member object
     * </pre>
     *
     * @param textViewResourceId The layout resource ID which will be displayed as a row (template)
     * @param context            Calling Activity Context
     * @param cards              List of loyalty card templates which has to be displayed
     */
    public LoyaltyCardTemplateAdapter(Context context, int textViewResourceId, List<LoyaltyCard> cards) {
        // The list is kept by reference, not copied.
        this.cards = cards;
        resourceId = textViewResourceId;
        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows.
        return cards == null ? 0 : cards.size();
    }

    @Override
    public LoyaltyCard getItem(int position) {
        // A null list, or a position at or past the end, gives null instead of throwing.
        return cards != null && position < cards.size() ? cards.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * <pre>
     *  This if the base method. This method reponsible to inflate the template rowlayout to the screen.
     *
     * Below this an inner class exist which keeps track of every UI object in the row .
     *
     * </pre>
     */

    public View getView(int position, View item, ViewGroup parent) {

        // item is the recycled row, or null when a new row has to be inflated.
        View rowView = item;

        // If we are recycling, then no inflation is required
        ViewHolder holder;
        if (rowView == null) {

            // Inflate the template layout
            rowView = mInflator.inflate(resourceId, parent, false);

            // Initialize the holder object
            holder = new ViewHolder();
            holder.titleLoyalty = (TextView) rowView.findViewById(R.id.loyaltyCardTitle);
            holder.imgLoyalty = (ImageView) rowView.findViewById(R.id.loyaltyCardIcon);
            holder.loyaltyCardHolder = (TextView) rowView.findViewById(R.id.loyaltyCardHolder);
            rowView.setTag(holder);
        } else {

            // Retrieve the existing view holder object
            holder = (ViewHolder) rowView.getTag();
        }
        // Set the Holder object data
        LoyaltyCard currentLoyaltyCard = getItem(position);
        if (!TextUtils.isEmpty(currentLoyaltyCard.getTemplateName())) {
            holder.titleLoyalty.setText(currentLoyaltyCard.getTemplateName());
        } else {
            holder.titleLoyalty.setText("");
        }
        // The description is rendered as HTML markup, not as plain text.
        if (!TextUtils.isEmpty(currentLoyaltyCard.getDescription())) {
            holder.loyaltyCardHolder.setText(Html.fromHtml(currentLoyaltyCard.getDescription()));
            holder.loyaltyCardHolder.setVisibility(View.VISIBLE);

        } else {
            // INVISIBLE rather than GONE, so rows keep the same height whether or not they have a
            // description.
            holder.loyaltyCardHolder.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(currentLoyaltyCard.getTemplateLogoImage())) {
            // The placeholder drawable shows until the logo has loaded.
            ImageLoader.getInstance(mContext).displayImage(currentLoyaltyCard.getTemplateLogoImage(), holder.imgLoyalty, R.drawable.logo_placeholder);
        } else {
            holder.imgLoyalty.setImageResource(R.drawable.logo_placeholder);
        }
        return rowView;
    }

    /**
     * Swaps in the given list by reference, so later changes to it by the caller appear on the
     * next redraw.
     */
    public void notifyDataSetChanged(List<LoyaltyCard> cards) {
        this.cards = cards;
        super.notifyDataSetChanged();
    }

    /**
     * <pre>
     * Hold reference to activity list elements to avoid deny of {@code findViewById} calls which is
     *  very slow and CPU intensive on Android.
     * Also the holder will be kept uniquely for every row. This is used with the recycle bin<br>
     *
     * Total elements in ViewHolder:<br>
     * TextView-2(titleLoyalty,loyaltyCardHolder)<br>
     * ImageView-1(imgLoyalty)
     * </pre>
     *

     */
    private final static class ViewHolder {

        private TextView titleLoyalty;
        private TextView loyaltyCardHolder;
        private ImageView imgLoyalty;

    }
}
