/*
 * Adapts a list of merchant-type filters to checkable rows with an icon and a name, and tracks the
 * checked ones in a separate selection list. A row is checked when that list contains its filter,
 * judged by MOMerchantTypeFilter.equals. A row tap flips the checkbox and adds or removes the
 * filter, changing the selection list given to the constructor in place. getSelectedItems returns
 * that same list.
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
import nl.mividex.lib.model.MOMerchantTypeFilter;

public class CategoryFilterListAdapter extends BaseAdapter {
    private Context mContext;
    private List<MOMerchantTypeFilter> itemList;
    private List<MOMerchantTypeFilter> selectedItems;
    private LayoutInflater mInflater;

    public CategoryFilterListAdapter(Context context, List<MOMerchantTypeFilter> list, List<MOMerchantTypeFilter> selectedItems) {
        mContext = context;
        itemList = list;
        this.selectedItems = selectedItems;
        // Null lists become empty ones, so getView and the getters never see null; a replaced
        // selection list is no longer shared with the caller.
        if (itemList == null) {
            itemList = new ArrayList<>();
        }

        if(this.selectedItems==null){
            this.selectedItems = new ArrayList<>();
        }

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public MOMerchantTypeFilter getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_dialog_multi_selection_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.category_icon);
            viewHolder.txtItem = (TextView) convertView.findViewById(R.id.txtItem);
            viewHolder.selectItem = (CheckBox) convertView.findViewById(R.id.select);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.icon.setImageResource(getResId(getPlaceholderResourceString(position), mContext));

        viewHolder.txtItem.setTextColor(mContext.getResources().getColor(android.R.color.black));
        viewHolder.txtItem.setText(itemList.get(position).getName());
        // The state is set from the selection on every bind because a recycled row may still show
        // another filter's check.
        viewHolder.selectItem.setChecked(selectedItems!=null && selectedItems.contains(itemList.get(position)));



        // The click listener reads this tag, so it must be refreshed on every bind for recycled
        // rows.
        viewHolder.selectItem.setTag(position);

        // A new listener is set on each bind, replacing the old one. The tap toggles the box first
        // and then mirrors its new state into selectedItems; remove drops only the first equal
        // entry.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox) v.findViewById(R.id.select);
                checkbox.setChecked(!checkbox.isChecked());
                if(checkbox.isChecked()){
                    selectedItems.add(itemList.get((int)checkbox.getTag()));
                }else{
                    selectedItems.remove(itemList.get((int) checkbox.getTag()));
                }
            }
        });

        return convertView;
    }

    /**
     * Builds the drawable name from the filter id, replacing each hyphen with "n" because resource
     * names can't contain one: id "-22" gives "merchant_type_n22", id "9" gives "merchant_type_9".
     */
    private String getPlaceholderResourceString(int position) {
        String drawablePlaceHolder;
        if (itemList.get(position).getId().contains("-")) {
            String modifiedMerchantId = itemList.get(position).getId().replace("-", "n");
            drawablePlaceHolder = "merchant_type_" + modifiedMerchantId;
        } else {
            drawablePlaceHolder = "merchant_type_" + itemList.get(position).getId();
        }
        return drawablePlaceHolder;
    }

    /**
     * Returns 0 when no drawable of that name exists in the app package.
     */
    private static int getResId(String resName, Context mContext) {
        return mContext.getResources().getIdentifier(resName, "drawable", mContext.getPackageName());
    }

    public List<MOMerchantTypeFilter> getSelectedItems() {
        return selectedItems;
    }

    private static final class ViewHolder {
        private ImageView icon;
        private TextView txtItem;
        private CheckBox selectItem;
    }
}
