package com.mividex.collection.view.coverFlow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a {@link FancyCoverFlow}. Subclasses build items in getCoverFlowItem; the adapter
 * keeps which position is selected so items can draw themselves as selected.
 */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {

	private int selectedPosition;

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Items show the new selection the next time they are bound.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return getCoverFlowItem(position, convertView, parent);
	}

	/**
	 * Returns the item view for a position, filling reuseableView when it is given.
	 */
	public abstract View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup);
}
