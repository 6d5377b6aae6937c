/*
 * Caches a switch row's Switch and its title view, found once by the cell_switch and cell_text ids
 * when the holder is built.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import nl.mividex.lib.R;

public class SwitchViewHolder extends RecyclerView.ViewHolder {

    public Switch toggle;
    public TextView title;

    public SwitchViewHolder(View itemView) {
        super(itemView);
        toggle = itemView.findViewById(R.id.cell_switch);
        title = itemView.findViewById(R.id.cell_text);
    }
}
