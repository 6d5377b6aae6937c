/*
 * Caches a footer row's switch and title views. It looks them up by the ids toggle and title, not
 * the cell_switch and cell_text ids the switch row uses.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import nl.mividex.lib.R;

public class SwitchFooterViewHolder  extends RecyclerView.ViewHolder {

    public Switch toggle;
    public TextView title;

    public SwitchFooterViewHolder(View itemView) {
        super(itemView);
        toggle = itemView.findViewById(R.id.toggle);
        title = itemView.findViewById(R.id.title);
    }
}
