/*
 * Renders each license-plate string as a row with a fixed icon, the plate text and a checkbox, and
 * tracks which plates are checked. Tapping a row toggles its checkbox and adds or removes that
 * plate string in selectedItems. When a non-null selection list is passed in, that same list
 * object is kept and modified, so getSelectedItems and the caller see the changes. Null item or
 * selection lists are replaced with empty ones.
 */
package nl.mividex.lib.ui.v2.order.history.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.R;

public class ParkingFilterListAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> itemList;
    private List<String> selectedItems;
    private LayoutInflater mInflater;

    public ParkingFilterListAdapter(Context context, List<String> list, List<String> selectedItems) {
        super();

        this.mContext = context;
        this.itemList = list;
        this.selectedItems = selectedItems;

        // Replacing null with an empty list lets getCount and getView run without null checks.
        if (itemList == null) {
            itemList = new ArrayList<>();
        }

        if (this.selectedItems == null) {
            this.selectedItems = new ArrayList<>();
        }

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public String getItem(int position) {
        return itemList != null && itemList.size() > position ? itemList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Row views are reused: a new row is inflated only when convertView is null, and the
        // holder stored as its tag avoids repeated findViewById calls.
        ViewHolder viewHolder = null;
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(R.layout.custom_dialog_multi_selection_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) view.findViewById(R.id.category_icon);
            viewHolder.txtItem = (TextView) view.findViewById(R.id.txtItem);
            viewHolder.selectItem = (CheckBox) view.findViewById(R.id.select);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Every row shows the same drawable, looked up by name through getResId.
        String logoDrawable = "merchant_type_9";
        viewHolder.icon.setImageResource(getResId(logoDrawable, mContext));
        viewHolder.txtItem.setText(itemList.get(position));
        viewHolder.txtItem.setTextColor(mContext.getResources().getColor(android.R.color.black));
        // The checked state is recomputed from selectedItems on each bind, because a reused row
        // still shows the state of its earlier position. Matching is by string value, so identical
        // plates share one checked state.
        viewHolder.selectItem.setChecked(selectedItems != null && selectedItems.contains(itemList.get(position)));
        // The position is stored on the checkbox so the click handler can find which plate this
        // row shows.
        viewHolder.selectItem.setTag(position);

        // A new listener is set on each bind, so a reused row never acts on its previous position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox) v.findViewById(R.id.select);

                checkbox.setChecked(!checkbox.isChecked());

                if (checkbox.isChecked()) {
                    selectedItems.add(itemList.get((Integer) checkbox.getTag()));
                } else {
                    // Removing by value drops only the first matching string from the selection.
                    selectedItems.remove(itemList.get((Integer) checkbox.getTag()));
                }
            }
        });

        return view;
    }

    private static final class ViewHolder {
        private ImageView icon;
        private TextView txtItem;
        private CheckBox selectItem;
    }

    /**
     * getIdentifier returns 0 when no drawable with that name exists in the app's package.
     */
    private static int getResId(String drawableName, Context context) {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public List<String> getSelectedItems() {
        return selectedItems;
    }
}
