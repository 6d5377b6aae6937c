/*
 * Inserts a header row before each run of wrapped-adapter items whose section titles match, and
 * maps every row of this adapter either to a header or to a position in the wrapped adapter.
 * findSections builds the header positions and titles once in the constructor and again on every
 * change the wrapped adapter reports. The other methods first look a row up in sectionPositions,
 * then either answer for the header or shift the position and delegate to the wrapped adapter.
 */
package nl.mividex.lib.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the rows of another adapter with a section header row before each run of rows that
 * share a section title. The titles come from a Sectionizer; the wrapped adapter gets its own
 * positions in getView.
 *
 * @param <T> type of the wrapped adapter's items
 */
public class MOSectionAdapter<T> extends BaseAdapter {

	private final Context mContext;
	/**
	 * Supplies the item rows; its change notifications are forwarded to this adapter.
	 */
	private final BaseAdapter listAdapter;
	private final int sectionHeaderLayoutId;
	private final int sectionTitleTextViewId;
	private final Sectionizer<T> sectionizer;
	/**
	 * Positions of the header rows in this adapter, in order, and their titles.
	 */
	private final List<Integer> sectionPositions = new ArrayList<Integer>();
	private final List<String> sectionTitles = new ArrayList<String>();

	public MOSectionAdapter(Context context, BaseAdapter listAdapter,
			int sectionHeaderLayoutId, int sectionTitleTextViewId,
			Sectionizer<T> sectionizer) {
		this.mContext = context;
		this.listAdapter = listAdapter;
		this.sectionHeaderLayoutId = sectionHeaderLayoutId;
		this.sectionTitleTextViewId = sectionTitleTextViewId;
		this.sectionizer = sectionizer;
		findSections();
		// Registered after findSections so the first layout already has sections; later onChanged
		// calls rebuild them through the overridden notifyDataSetChanged.
		listAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				// This path only notifies and does not call findSections.
				notifyDataSetInvalidated();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void findSections() {
		sectionPositions.clear();
		sectionTitles.clear();
		String lastTitle = null;
		// A header's position counts the headers placed before it. Example: titles A, A, B give
		// headers at 0 (i=0, none before) and 3 (i=2, one before), so the rows are header A, item
		// 0, item 1, header B, item 2.
		for (int i = 0; i < listAdapter.getCount(); i++) {
			String title = sectionizer.getSectionTitleForItem((T) listAdapter.getItem(i));
			if (lastTitle == null || !lastTitle.equals(title)) {
				sectionPositions.add(i + sectionPositions.size());
				sectionTitles.add(title);
				lastTitle = title;
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Sections are rebuilt before observers are told, so a redraw reads the new positions.
		findSections();
		super.notifyDataSetChanged();
	}

	private int sectionIndex(int position) {
		// Returns -1 for any row that is not a header.
		return sectionPositions.indexOf(position);
	}

	/**
	 * The wrapped adapter's position for a row of this adapter that is not a header.
	 */
	private int listPosition(int position) {
		// Counts headers above the row. Example with headers at 0 and 3: row 4 has two before it,
		// giving wrapped position 2.
		int headersBefore = 0;
		for (int sectionPosition : sectionPositions) {
			if (sectionPosition < position) {
				headersBefore++;
			}
		}
		return position - headersBefore;
	}

	@Override
	public int getCount() {
		return listAdapter.getCount() + sectionPositions.size();
	}

	@Override
	public Object getItem(int position) {
		int section = sectionIndex(position);
		if (section != -1) {
			return sectionTitles.get(section);
		}
		return listAdapter.getItem(listPosition(position));
	}

	@Override
	public long getItemId(int position) {
		int section = sectionIndex(position);
		if (section != -1) {
			// Headers get ids -1, -2, … by section index.
			return -1 - section;
		}
		return listAdapter.getItemId(listPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		return listAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (sectionIndex(position) != -1) {
			// One past the wrapped adapter's last type, so header views are never recycled as item
			// views or the reverse.
			return listAdapter.getViewTypeCount();
		}
		return listAdapter.getItemViewType(listPosition(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because header rows are disabled, which makes the list ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		if (sectionIndex(position) != -1) {
			return false;
		}
		return listAdapter.isEnabled(listPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = sectionIndex(position);
		if (section == -1) {
			return listAdapter.getView(listPosition(position), convertView, parent);
		}
		// A recycled view here is an earlier header, since headers have their own view type.
		View header = convertView;
		if (header == null) {
			header = LayoutInflater.from(mContext).inflate(sectionHeaderLayoutId, parent, false);
		}
		((TextView) header.findViewById(sectionTitleTextViewId)).setText(sectionTitles.get(section));
		return header;
	}
}
