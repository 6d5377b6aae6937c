/*
 * Keeps the footer row's text view, found once by its footer_text id when the holder is built.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import nl.mividex.lib.R;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    public TextView footer;

    public FooterViewHolder(View itemView) {
        super(itemView);
        footer = itemView.findViewById(R.id.footer_text);
    }
}
