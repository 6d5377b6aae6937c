/*
 * Caches the parts of one issuer row: its icon, title, disclosure indicator, a divider view and
 * the root view. The ids cell_image, cell_text and cell_disclosure match the ones the disclosure
 * holder looks up, so both row layouts share those ids.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.mividex.lib.R;

public class IdealIssuerViewHolder extends RecyclerView.ViewHolder {

    public View view;
    public ImageView icon;
    public TextView title;
    public ImageView disclosure;
    public View divider;

    public IdealIssuerViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.cell_image);
        title = itemView.findViewById(R.id.cell_text);
        divider = itemView.findViewById(R.id.divider);
        disclosure = itemView.findViewById(R.id.cell_disclosure);
        view = itemView;
    }

}
