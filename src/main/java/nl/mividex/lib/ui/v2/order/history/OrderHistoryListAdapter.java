/*
 * Binds a list of order-history entries to rows that show the merchant image, name, description,
 * total and creation date, each with a checkbox for picking orders. In normal mode a row tap goes
 * to OrderHistoryListCallback.onClickedOrder. In edit mode the tap toggles the row's selection,
 * which is stored on the MOHistory itself, and asks the callback to show the email button. Entries
 * whose merchant type id is null or "-22" never get a visible checkbox and are skipped by bulk
 * selection. The list given to the constructor is the one kept and grown by updateData.
 */
package nl.mividex.lib.ui.v2.order.history;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MOFulfillmentGroup;
import nl.mividex.lib.model.MOFulfillmentOptionValue;
import nl.mividex.lib.model.MOHistory;
import nl.mividex.lib.model.MOHistoryOrderItem;
import nl.mividex.lib.utils.MyOrderUtils;

public class OrderHistoryListAdapter extends BaseAdapter {

    private int resource;
    private LayoutInflater mInflator;
    private List<MOHistory> originalList = new ArrayList<>();
    private Context context;
    private OrderHistoryListCallback orderHistoryListCallback;
    /**
     * Switches rows between plain tapping and selection; it is read on every bind and on every row
     * click.
     */
    private Boolean isEditModeEnable;

    public OrderHistoryListAdapter(Context mContext, int resource, int textViewResourceId, List<MOHistory> lastTransactionList, boolean isEditModeEnable, OrderHistoryListCallback fragment) {
        mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.context = mContext;
        // The caller's list is kept by reference, so later appends in updateData change that same
        // list.
        this.originalList = lastTransactionList;
        this.isEditModeEnable = isEditModeEnable;

        try {
            this.orderHistoryListCallback = fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException("Fragment must implement OrderHistoryListCallback.");
        }
    }

    /**
     * Leaving edit mode clears the selection on every selectable entry; entering it keeps what was
     * already selected.
     */
    public void setIsEditModeEnable(boolean isEditModeEnable) {
        this.isEditModeEnable = isEditModeEnable;
        if (!isEditModeEnable) {
            refreshSelection(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Marks every selectable entry as selected and sets the edit flag to the given value.
     */
    public void selectAll(boolean isEditModeEnable){
        this.isEditModeEnable = isEditModeEnable;
        refreshSelection(true);
        notifyDataSetChanged();
    }

    /**
     * Unselects every selectable entry without touching the edit flag.
     */
    public void clearSelection(boolean isEditModeEnable){
        refreshSelection(false);
        notifyDataSetChanged();
    }


    /**
     * Entries with a null merchant type id or the id "-22" are left alone, so their selected state
     * never changes here.
     */
    private void refreshSelection(boolean selectItem) {
        for (MOHistory history : originalList) {
            if (history.getMerchantTypeId() != null && !history.getMerchantTypeId().equals("-22")) {
                history.setSelected(selectItem);
            }
        }
    }

    @Override
    public int getCount() {
        return (originalList != null) ? originalList.size() : 0;
    }

    @Override
    public MOHistory getItem(int position) {
        return originalList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = mInflator.inflate(resource, parent, false);

            holder = new ViewHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.selectTransaction = (CheckBox) convertView.findViewById(R.id.select_transaction);


            // The listener is attached once per inflated row and survives recycling. So it reads
            // the row's position from the checkbox tag, which every bind refreshes. The captured
            // position would stay on the first row this view showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = (int) holder.selectTransaction.getTag();
                    if (!isEditModeEnable) {
                        orderHistoryListCallback.onClickedOrder(position);
                    } else {
                        {
                            MOHistory history = getItem(position);
                            if (history.getMerchantTypeId() != null
                                    && !history.getMerchantTypeId().equals("-22")) {
                                // This is the same checkbox as holder.selectTransaction: toggling
                                // it first and then copying its state keeps the model and the view
                                // in step.
                                CheckBox cb = ((CheckBox) v.findViewById(R.id.select_transaction));
                                cb.setChecked(!cb.isChecked());
                                getItem(position).setSelected(holder.selectTransaction.isChecked());
                                orderHistoryListCallback.showEmailButton();

                            }
                        }

                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MOHistory history = getItem(position);


        // Updated on every bind, recycled views included, so the click listener above sees the
        // current position.
        holder.selectTransaction.setTag(position);
        // The checkbox shows only in edit mode and only for entries with a non-null merchant type
        // id other than "-22". Its checked state comes from the model because a recycled view may
        // still hold another row's state.
        if (isEditModeEnable) {

            if (history.getMerchantTypeId() == null) {
                holder.selectTransaction.setVisibility(View.GONE);
            } else if (!history.getMerchantTypeId().equals("-22")) {
                holder.selectTransaction.setVisibility(View.VISIBLE);
                holder.selectTransaction.setChecked(history.isSelected());
            } else {
                holder.selectTransaction.setVisibility(View.GONE);
            }
        } else {
            holder.selectTransaction.setVisibility(View.GONE);
        }

        if (history != null) {

            holder.description.setTextColor(context.getResources().getColor(R.color.text_color));
            String description = "";

            if (history.getLocation() != null) {
                String url = history.getLocation().getImageUrl();
                if (history.getMerchantTypeId() != null) {
                    // Resource names can't contain a hyphen, so each one becomes "n": id "-22"
                    // gives "merchant_type_n22".
                    String drawableIdentifier = "merchant_type_" + history.getMerchantTypeId().replaceAll("\\-", "n");
                    ImageLoader.getInstance(context).displayImage(url, holder.image, getResId(drawableIdentifier, context));
                } else {
                    ImageLoader.getInstance(context).displayImage(url, holder.image, 0);
                }
                holder.title.setText(history.getLocation().getName());

                // For merchant type "9" the description is the value of the fulfillment option
                // labelled "Locatie". When several groups hold one, the last one found wins, and a
                // group without option values resets the description to the location address.
                if (history.getMerchantTypeId() != null
                        && history.getMerchantTypeId().equals("9") && history.getFulfillmentGroups() != null) {
                    List<MOFulfillmentGroup> fulfillmentGroups = history.getFulfillmentGroups();
                    for (MOFulfillmentGroup fulfillmentGroup : fulfillmentGroups) {
                        List<MOFulfillmentOptionValue> fulfillmentOptionValues = fulfillmentGroup.getFulfillmentOptionValues();
                        if (fulfillmentOptionValues != null) {
                            for (MOFulfillmentOptionValue fulfillmentOptionValue : fulfillmentOptionValues) {
                                if (fulfillmentOptionValue.getOrderFieldLabel().equals("Locatie")) {
                                    description = fulfillmentOptionValue.getValue();
                                    holder.description.setText(fulfillmentOptionValue.getValue());
                                }
                            }
                        } else {
                            description = history.getLocation().getAddress();
                        }

                    }
                } else {

                    description = history.getLocation().getAddress();
                }

            } else {
                holder.title.setText("");
            }
            // Item names are added after whatever description was found, separated by commas:
            // description "Hall" with items "Tea" and "Cake" gives "Hall, Tea, Cake". With no
            // description, the first name gets no leading comma.
            if (history.getOrderItems() != null && history.getOrderItems().size() > 0) {
                for (MOHistoryOrderItem item : history.getOrderItems()) {
                    if (!TextUtils.isEmpty(description)) {
                        description += ", ";
                    }
                    description += item.getName();
                }
            }
            // This final setText replaces the text set inside the "Locatie" loop.
            if (!TextUtils.isEmpty(description)) {
                holder.description.setText(description);
            } else {
                holder.description.setText("");
            }

            if (history.getTotal() != null) {
                holder.price.setText(MyOrderUtils.getFormattedMoney(context, history.getTotal().getAmount(), history.getTotal().getCurrency()));
            } else {
                holder.price.setText("");
            }

            if (history.getCreationDate() != null) {
                // Formats as day-month-year with a two-digit day and month, using the default
                // locale and time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                String orderCreationDateStr = simpleDateFormat.format(history.getCreationDate());
                holder.date.setText(orderCreationDateStr);
            } else {
                holder.date.setText("");
            }
        }
        // Fonts are applied only when the adapter was built with an Activity context.
        if (context instanceof Activity) {
            MyOrderUtils.applyFonts(convertView, context);
        }
        return convertView;
    }

    /**
     * Looks up a drawable by name in the app package and returns 0 when none matches.
     */
    private static int getResId(String resName, Context mContext) {
        return mContext.getResources().getIdentifier(resName, "drawable", mContext.getPackageName());
    }

    /**
     * Keeps a row's views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView price;
        private TextView description;
        private TextView date;
        private CheckBox selectTransaction;
    }

    /**
     * Appends to the held list, so repeated calls add rows after the existing ones; a null list
     * only triggers a refresh.
     */
    public void updateData(List<MOHistory> orderList) {
        if (orderList != null) {
            originalList.addAll(orderList);
        }
        super.notifyDataSetChanged();
    }
}
