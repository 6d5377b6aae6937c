/*
 * Adapter for a list of strings in which the row matching a given selected value is marked. Each
 * row is inflated from custom_dialog_item and reused through a ViewHolder tag. A matching row gets
 * the primary color and hides its arrow, while every other row is black and shows it.
 */
package nl.mividex.lib.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.R;

public class StatusFilterListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<String> itemList;
    private Context mContext;
    private String selectItem;

    public StatusFilterListAdapter(Context mContext, List<String> itemList, String selectItem) {
        this.itemList = itemList;
        // A null list becomes empty, so getCount returns 0 instead of failing.
        if (itemList == null) {
            this.itemList = new ArrayList<String>();
        }
        this.mContext = mContext;
        this.selectItem = selectItem;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;
        // Only new rows are inflated; recycled rows get their views back from the tag without
        // another findViewById.
        if (v == null) {
            v = mInflater.inflate(R.layout.custom_dialog_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.txtItem = (TextView) v.findViewById(R.id.txtItem);
            viewHolder.imgArrow = (ImageView) v.findViewById(R.id.imgArw);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // The match ignores case: with selectItem "paid", a row "Paid" is drawn as selected. A
        // null selectItem marks no row.
        if (selectItem != null && selectItem.toString().equalsIgnoreCase(itemList.get(position).toString())) {
            viewHolder.txtItem.setTextColor(mContext.getResources().getColor(R.color.primary_color));
            viewHolder.imgArrow.setVisibility(View.GONE);
        } else {
            // Both branches set color and arrow visibility, because a recycled view may still
            // carry the selected styling.
            viewHolder.txtItem.setTextColor(mContext.getResources().getColor(
                    android.R.color.black));
            viewHolder.imgArrow.setVisibility(View.VISIBLE);
        }
        viewHolder.txtItem.setText(itemList.get(position));

        return v;
    }

    /**
     * Caches a row's text and arrow views so they are found once per inflated row.
     */
    private static final class ViewHolder {
        private TextView txtItem;
        private ImageView imgArrow;
    }

}
