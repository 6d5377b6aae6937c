/*
 * Holds a divider row, which has no child views to bind, only the row itself.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerViewHolder extends RecyclerView.ViewHolder {
    public DividerViewHolder(View itemView) {
        super(itemView);
    }
}
