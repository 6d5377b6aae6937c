/*
 * Binds each Ticket to a row view for a list, reusing recycled rows. A row is inflated only when
 * none is handed in, and its child views are cached in a ViewHolder stored as the view's tag. On
 * every call the title, summary, date-time text and image are then filled from the ticket at that
 * position. The price text and the selection control are blanked and hidden once, at inflation,
 * and stay that way on reuse because nothing later writes them.
 */
package com.mividex.ui.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.core.api.model.Ticket;

import nl.mividex.lib.image.ImageLoader;

/**
 * Tickets on the home screen and the ticket list: event (or merchant), summary, date and time.
 */
public class TicketListAdapter extends HomeListAdapter<Ticket> {

    public TicketListAdapter(Context context) {
        super(context);
    }

    /**
     * Holds the child views looked up at inflation, so findViewById runs once per row and not on
     * every bind.
     */
    private static final class ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView description;
        private TextView date;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row to reuse. Otherwise the holder saved
        // in the tag below is taken back.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.order_history_list_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            ((TextView) convertView.findViewById(R.id.price)).setText("");
            convertView.findViewById(R.id.select_transaction).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Ticket ticket = getItem(position);
        // The title falls back to the merchant name when the ticket has no event or the event's
        // name is empty.
        if (ticket.getEvent() != null && !TextUtils.isEmpty(ticket.getEvent().getName())) {
            holder.title.setText(ticket.getEvent().getName());
        } else {
            holder.title.setText(ticket.getMerchantName());
        }
        holder.description.setText(ticket.getSummary());
        // A space is added only when both parts exist: date "D" and time "T" give "D T", time
        // alone gives "T", and neither gives empty text.
        StringBuilder date = new StringBuilder();
        if (!TextUtils.isEmpty(ticket.getDate())) {
            date.append(ticket.getDate());
        }
        if (!TextUtils.isEmpty(ticket.getTime())) {
            if (date.length() > 0) {
                date.append(" ");
            }
            date.append(ticket.getTime());
        }
        holder.date.setText(date);
        // The image is cleared when there is no URL, so a recycled row does not keep the previous
        // ticket's picture.
        if (!TextUtils.isEmpty(ticket.getImageUrl())) {
            ImageLoader.getInstance(mContext).displayImage(ticket.getImageUrl(), holder.image, 0);
        } else {
            holder.image.setImageDrawable(null);
        }
        return convertView;
    }
}
