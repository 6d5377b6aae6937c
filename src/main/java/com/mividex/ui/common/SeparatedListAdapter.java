/*
 * Merges several child adapters into one list, with a header row before each one. Sections are
 * kept in insertion order in a LinkedHashMap, alongside a HeaderAdapter that holds the headers in
 * the same order. Every position-based method walks the sections, treating position 0 of a section
 * as its header and the next getCount() positions as the child's items, and subtracts the
 * section's size to move on to the next one. View types reserve 0 for headers and offset each
 * child's own types past those of the earlier sections, and a child's data change is forwarded so
 * the merged list refreshes.
 */
package com.mividex.ui.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mividex.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Class SeparatedListAdapter.
 * 
 * 
 */
public class SeparatedListAdapter extends BaseAdapter {

    /** The sections. */
    private final Map<SeparatedListHeader, Adapter> sections = new LinkedHashMap<SeparatedListHeader, Adapter>();

    /** The header adapter. */
    private HeaderAdapter headerAdapter;

    /** The Constant TYPE_SECTION_HEADER. */
    private static final int TYPE_SECTION_HEADER = 0;

    /**
     * Instantiates a new separated list adapter.
     * 
     * @param context
     *            the context
     */
    public SeparatedListAdapter(Context context) {

        // The context is used only to build the header adapter on the list_header layout.
        headerAdapter = new HeaderAdapter(context, R.layout.list_header);
    }

    /**
     * The header adapter and the map must stay in the same order, because getView uses the section
     * index as the header position; adding the same header twice keeps its first map position but
     * adds a second header entry.
     */
    public void addSection(SeparatedListHeader section, final Adapter adapter) {
        headerAdapter.add(section);
        sections.put(section, adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                notifyDataSetChanged();
            }

        });
    }

    /**
     * With section A holding 2 items and section B holding 3, position 0 is A's header, positions
     * 1 and 2 are A's items, 3 is B's header and 4 to 6 are B's items, so position 5 is reduced by
     * 3 to 2 and returns B's item 1; out-of-range positions give null.
     */
    @Override public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0)
                return section;
            if (position < size)
                return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;

    }

    /**
     * For the example above, (2 + 1) + (3 + 1) = 7.
     */
    @Override public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    /**
     * One type for headers plus every child's type count, which gives the range getItemViewType
     * must stay within.
     */
    @Override public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    /**
     * If A has one type and B has two, A's items map to type 1 and B's items to types 2 and 3,
     * which fits the count of 4; out-of-range positions return -1.
     */
    @Override public int getItemViewType(int position) {
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0)
                return TYPE_SECTION_HEADER;
            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return true;
    }

    /**
     * Headers are disabled, while an out-of-range position (type -1) counts as enabled.
     */
    @Override public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    /**
     * The recycled view is passed straight to the header or child adapter, which relies on the
     * list reusing only views of the type that getItemViewType reported.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0)
                return headerAdapter.getView(sectionnum, convertView, parent,
                        adapter.getCount());
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override public long getItemId(int position) {
        // Ids are just positions and change as sections grow, which is why hasStableIds returns
        // false.
        return position;
    }

    /**
     * The Class HeaderAdapter.
     */
    private static final class HeaderAdapter extends ArrayAdapter<SeparatedListHeader> {

        /** The layout inflater. */
        private final LayoutInflater layoutInflater;

        /**
         * Instantiates a new header adapter.
         * 
         * @param context
         *            the context
         * @param textViewResourceId
         *            the text view resource id
         */
        public HeaderAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            layoutInflater = LayoutInflater.from(context);
        }

        /**
         * Builds the header view; the header's layout is shown only when the
         * section has no items.
         */
        public View getView(int position, View convertView, ViewGroup viewGroup,
                int itemCount) {
            // Here position is the section index passed in from the outer getView, not a list
            // position.
            SeparatedListHeader section = getItem(position);

            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflated without a parent; the holder is stored in the tag so that recycled
                // headers skip the view lookups.
                convertView = layoutInflater.inflate(R.layout.list_header, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView
                        .findViewById(R.id.list_header_title);
                viewHolder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.progressBar1);
                viewHolder.relativeLayout = (RelativeLayout) convertView
                        .findViewById(R.id.relativeParent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (viewHolder != null) {
                viewHolder.title.setText(section.getHeading());

                // For an empty section the relativeParent layout is shown and the progress bar
                // hidden; otherwise only the layout is hidden, and the progress bar's visibility
                // is left as it was.
                if (itemCount <= 0) {
                    viewHolder.relativeLayout.setVisibility(View.VISIBLE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                } else {
                    viewHolder.relativeLayout.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * The Class ViewHolder.
         */
        private static final class ViewHolder {

            /** The title. */
            private TextView title;

            /** The progress bar. */
            private ProgressBar progressBar;

            /** The relative layout. */
            private RelativeLayout relativeLayout;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because header rows report themselves as disabled.
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Always false, even with no sections, so a list using this adapter never counts it as
        // empty.
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
