/*
 * Builds the rows for the time filter dialog, one per FilterTimeObj, using a view holder so that
 * recycled rows reuse their looked-up views. A row counts as selected when its toString equals the
 * selected item's toString, ignoring case. The selected row gets the primary colour with no arrow,
 * and all other rows are black with an arrow.
 */
package com.mividex.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.ui.model.FilterTimeObj;

import java.util.ArrayList;
import java.util.List;

public class TimeFilterListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<FilterTimeObj> itemList;
    private FilterTimeObj selectItem;

    public TimeFilterListAdapter(Context context,List<FilterTimeObj> list, FilterTimeObj valueItem) {
        // A null list is replaced by an empty list, so the adapter reports zero rows instead of
        // throwing.
        this.itemList = list;
        if(itemList==null){
            itemList = new ArrayList<>();
        }
        this.mContext = context;
        selectItem = valueItem;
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
        // Ids are simply positions, so they identify a row only while the list stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder viewHolder;
        if (view == null) {
            view = mInflater.inflate(R.layout.custom_dialog_item, parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.txtItem = (TextView) view.findViewById(R.id.txtItem);
            viewHolder.imgArrow = (ImageView) view.findViewById(R.id.imgArw);
            // The holder saved in the tag spares recycled views from repeating findViewById.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Colour and arrow are set in both branches because a recycled view keeps whatever state
        // its previous row gave it. For example, without the else branch a view reused from the
        // highlighted row would show a different row in the primary colour.
        if(selectItem!=null && selectItem.toString().equalsIgnoreCase(itemList.get(position).toString())){
            viewHolder.txtItem.setTextColor(mContext.getResources().getColor(R.color.primary_color));
            viewHolder.imgArrow.setVisibility(View.GONE);
        }else {
            viewHolder.txtItem.setTextColor(mContext.getResources().getColor(android.R.color.black));
            viewHolder.imgArrow.setVisibility(View.VISIBLE);
        }
        // The text comes from getDisplayName, while the selection match above uses toString, so
        // the two strings can differ.
        viewHolder.txtItem.setText(itemList.get(position).getDisplayName());
        return view;
    }

    private static final class ViewHolder {
        private TextView txtItem;
        private ImageView imgArrow;
    }
}
