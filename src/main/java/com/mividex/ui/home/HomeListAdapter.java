/*
 * Base adapter for the home screen that holds one list of items, answers count and item lookups
 * from it, and uses the position as the item id. Subclasses inflate their rows with the shared
 * inflater and context.
 */
package com.mividex.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The list behind the home screen's adapters; each subclass draws its own rows.
 */
public abstract class HomeListAdapter<T> extends BaseAdapter {

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    protected List<T> items = new ArrayList<T>();

    protected HomeListAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when the list changes.
        return position;
    }

    /**
     * Keeps the caller's list. Null empties the adapter.
     */
    public void notifyDataSetChanged(List<T> items) {
        if (items != null) {
            this.items = items;
        } else {
            // A null argument clears the list currently held, which may be one a caller passed in
            // earlier.
            this.items.clear();
        }
        super.notifyDataSetChanged();
    }
}
