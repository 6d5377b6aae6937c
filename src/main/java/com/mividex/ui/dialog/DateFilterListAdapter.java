/*
 * Supplies the rows for the date filter dialog's list, one per FilterDateObj, and reuses recycled
 * row views through a view holder. The row whose toString matches the selected item, ignoring
 * case, is drawn in the primary colour with its arrow hidden. Every other row is drawn in black
 * with the arrow shown.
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
import com.mividex.ui.model.FilterDateObj;

import java.util.ArrayList;
import java.util.List;

public class DateFilterListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<FilterDateObj> itemList;
	private FilterDateObj selectItem;

	public DateFilterListAdapter(Context context,List<FilterDateObj> list,FilterDateObj valueItem) {
		// A null list is replaced by an empty one, so getCount returns zero instead of failing.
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
		// The position doubles as the id, so ids stay stable only while the list is unchanged.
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
			// Storing the holder in the tag lets a recycled view skip the findViewById lookups.
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

        // Both branches set the colour and the arrow, because a recycled view may still carry the
        // state of the row it showed before. For example, a view reused from the highlighted row
        // would otherwise stay coloured with no arrow.
        if(selectItem!=null && selectItem.toString().equalsIgnoreCase(itemList.get(position).toString())){
            viewHolder.txtItem.setTextColor(mContext.getResources().getColor(R.color.primary_color));
            viewHolder.imgArrow.setVisibility(View.GONE);
        }else {
            viewHolder.txtItem.setTextColor(mContext.getResources().getColor(android.R.color.black));
            viewHolder.imgArrow.setVisibility(View.VISIBLE);
        }
		viewHolder.txtItem.setText( itemList.get(position).getDisplayName());
		return view;
	}

	private static final class ViewHolder {
		private TextView txtItem;
		private ImageView imgArrow;
	}
}
