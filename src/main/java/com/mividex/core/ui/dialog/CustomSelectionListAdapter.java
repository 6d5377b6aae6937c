/*
 * Adapter for the selection dialog's rows: each row shows one string, optionally reformatted as a
 * date. The entry that matches the current value is drawn in the primary colour without an arrow.
 * Rows reuse inflated views through a ViewHolder kept in the view's tag.
 */
package com.mividex.core.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.core.R;
import com.mividex.core.utils.CoreDateUtils;

import java.util.List;

public class CustomSelectionListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<String> itemList;
    private String selectItem;
    /**
     * Fixed at construction; the three-argument constructor always leaves it false.
     */
    private final boolean formateValuesAsDate;

    public CustomSelectionListAdapter(Context ctx, List<String> itemList, String productValue) {
        this.itemList = itemList;
        this.mContext = ctx;
        this.selectItem = productValue;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        formateValuesAsDate = false;
    }

    public CustomSelectionListAdapter(Context ctx, List<String> itemList, String productValue, boolean formateValuesAsDate) {
        this.itemList = itemList;
        this.mContext = ctx;
        this.selectItem = productValue;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.formateValuesAsDate = formateValuesAsDate;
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
        // Row ids are the positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // Only a fresh row is inflated and given a holder; recycled rows read the holder back from
        // their tag and skip findViewById.
        if (view == null) {
            view = mInflater.inflate(R.layout.custom_dialog_item, parent, false);
            holder = new ViewHolder();
            holder.txtItem = (TextView) view.findViewById(R.id.txtItem);
            holder.imgArrow = (ImageView) view.findViewById(R.id.imgArw);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Matching ignores case and uses the raw entry, not the formatted text, so value "Large"
        // highlights entry "large", and a null value highlights nothing. Both branches set colour
        // and arrow because a recycled row keeps the previous row's state.
        if (selectItem != null && selectItem.equalsIgnoreCase(itemList.get(position))) {
            holder.txtItem.setTextColor(mContext.getResources().getColor(R.color.primary_color));
            holder.imgArrow.setVisibility(View.GONE);
        } else {
            holder.txtItem.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.imgArrow.setVisibility(View.VISIBLE);
        }
        if (formateValuesAsDate) {
            // Formatting is left to CoreDateUtils; the stored entry that getItem returns stays
            // unchanged.
            holder.txtItem.setText(CoreDateUtils.formateDateType_1(itemList.get(position)));
        } else {
            holder.txtItem.setText(itemList.get(position));
        }
        return view;
    }

    /**
     * Viewholder for the adapter.
     */
    private final static class ViewHolder {
        private TextView txtItem;
        private ImageView imgArrow;
    }
}
