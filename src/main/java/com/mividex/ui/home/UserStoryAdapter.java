/*
 * Binds MOHistory entries to recycled rows. The title and image come from the entry's location.
 * The description joins the location address with the names of the order items. The price shows
 * the formatted total and the date shows the creation date. Every field is written on each call,
 * with blanks for missing data, so a reused row shows nothing left over from the entry it showed
 * before.
 */
package com.mividex.ui.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;

import java.text.SimpleDateFormat;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MOHistory;
import nl.mividex.lib.model.MOHistoryOrderItem;
import nl.mividex.lib.utils.MyOrderUtils;

/**
 * The last receipts on the home screen, in the row layout of the transaction history.
 */
public class UserStoryAdapter extends HomeListAdapter<MOHistory> {

    public UserStoryAdapter(Context context) {
        super(context);
    }

    /**
     * Caches the child views of a row so they are looked up only when the row is first inflated.
     */
    private static final class ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView description;
        private TextView price;
        private TextView date;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.order_history_list_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            // The selection control is hidden only at inflation, and no later code shows it again.
            convertView.findViewById(R.id.select_transaction).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MOHistory history = getItem(position);
        // The description is the location address followed by the item names, comma-separated.
        StringBuilder description = new StringBuilder();
        // Without a location, the title is emptied and the image cleared. An empty address is
        // skipped, so the description may begin directly with the item names.
        if (history.getLocation() != null) {
            holder.title.setText(history.getLocation().getName());
            ImageLoader.getInstance(mContext).displayImage(history.getLocation().getImageUrl(), holder.image, 0);
            if (!TextUtils.isEmpty(history.getLocation().getAddress())) {
                description.append(history.getLocation().getAddress());
            }
        } else {
            holder.title.setText("");
            holder.image.setImageDrawable(null);
        }
        if (history.getOrderItems() != null) {
            for (MOHistoryOrderItem item : history.getOrderItems()) {
                // The separator goes in only after text already written: address "A" with items
                // "x" and "y" gives "A, x, y", and with no address gives "x, y".
                if (description.length() > 0) {
                    description.append(", ");
                }
                description.append(item.getName());
            }
        }
        holder.description.setText(description);
        // The amount and currency are formatted through MyOrderUtils. A missing total leaves the
        // price empty.
        if (history.getTotal() != null) {
            holder.price.setText(MyOrderUtils.getFormattedMoney(mContext, history.getTotal().getAmount(), history.getTotal().getCurrency()));
        } else {
            holder.price.setText("");
        }
        if (history.getCreationDate() != null) {
            // Formats the date as two-digit day, two-digit month and four-digit year, joined by
            // dashes, using the default locale and time zone.
            holder.date.setText(new SimpleDateFormat("dd-MM-yyyy").format(history.getCreationDate()));
        } else {
            holder.date.setText("");
        }
        return convertView;
    }
}
