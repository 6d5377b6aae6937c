/*
 * Keeps a header row's text view and the row's root view. Both are captured once, when the holder
 * is created.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import nl.mividex.lib.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView header;
    public View view;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        header =  itemView.findViewById(R.id.header_text);
        view = itemView;
    }
}
