/*
 * Feeds a list view with one row per thanks entry, showing name, comment and a reformatted date.
 * Rows are recycled: a newly inflated row keeps its three text views in a holder stored as the
 * view tag, and later calls for that row only rebind the text.
 */
package com.mividex.ui.ta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.core.api.model.Thanks;
import com.mividex.ui.utils.DateUtils;

import java.util.List;

/**
 * Adapter to display the thanks details of selected meal
 */
public class ThanksAdapter extends BaseAdapter {

	/**
	 * Holds the thanks
	 */
	private List<Thanks> thanksList;

	private LayoutInflater mInflater;

	public ThanksAdapter(final Context mContext, final List<Thanks> thnaksList) {
		// The list is held as given rather than copied, and it must not be null because getCount
		// reads its size directly.
		thanksList = thnaksList;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return thanksList.size();
	}

	@Override
	public long getItemId(final int position) {
		// Row ids are simply the positions.
		return position;
	}

	@Override
	public Thanks getItem(final int position) {
		return thanksList.get(position);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		final Thanks thanks = getItem(position);

		final ViewHolder viewHolder;
		if (view == null) {
			view = mInflater.inflate(R.layout.thanks_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) view.findViewById(R.id.name);
			viewHolder.comment = (TextView) view.findViewById(R.id.msg);
			viewHolder.date = (TextView) view.findViewById(R.id.date);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// A null entry skips binding, so a recycled row keeps the text it already had.
		if (thanks != null) {
			viewHolder.name.setText(thanks.getName());
			viewHolder.comment.setText(thanks.getComment());
			// The date text comes from DateUtils.changeDateFormat applied to the raw date-time
			// value.
			viewHolder.date.setText(DateUtils.changeDateFormat((thanks.getDateTime())));
		}
		return view;
	}

	private static final class ViewHolder {
		private TextView name;
		private TextView comment;
		private TextView date;
	}
}
