/*
 * Caches the views of a disclosure-style list row: an icon, a title, extra text and a disclosure
 * indicator, along with the root view. Each is looked up by id once, when the holder is built, so
 * binding a row doesn't repeat findViewById.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.mividex.lib.R;

public class DisclosureViewHolder extends RecyclerView.ViewHolder {

    public View view;
    public TextView title;
    public ImageView icon;
    public TextView extraText;
    public ImageView disclosure;

    public DisclosureViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
        icon = itemView.findViewById(R.id.cell_image);
        title = itemView.findViewById(R.id.cell_text);
        extraText = itemView.findViewById(R.id.cell_extra_text);
        disclosure = itemView.findViewById(R.id.cell_disclosure);
    }
}
