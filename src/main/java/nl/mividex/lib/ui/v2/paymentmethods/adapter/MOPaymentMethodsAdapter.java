/*
 * Backs a RecyclerView that shows a mixed list of payment-method rows. The caller passes one
 * List<Object> holding headers, footers, disclosure cells, switch cells, iDEAL issuer cells and
 * switch footers. The adapter can insert plain Object instances into that list as dividers.
 * getItemViewType maps each entry to a view type by its class, onCreateViewHolder inflates the
 * layout for that type, and onBindViewHolder fills the row and wires its clicks and toggles back
 * to the MOPaymentMethodsClickListener. Switch cells also write the new value into their item
 * before the listener is told. Because rows are recycled, each bind resets listeners, visibility
 * and colours that a previous row may have left behind.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOIdealIssuerCell;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodCell;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodFooter;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodHeader;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodSwitchCell;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOSwitchFooterCell;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder.DisclosureViewHolder;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder.DividerViewHolder;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder.FooterViewHolder;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder.HeaderViewHolder;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder.IdealIssuerViewHolder;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder.SwitchFooterViewHolder;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.viewholder.SwitchViewHolder;

public class MOPaymentMethodsAdapter extends RecyclerView.Adapter {

    /**
     * Callback the hosting screen implements: onItemClick fires for taps on clickable disclosure
     * and issuer rows, switchValueChangedForItem for changes to switch rows and switch footers.
     */
    public interface MOPaymentMethodsClickListener {
        void onItemClick(Object item);
        void switchValueChangedForItem(Object item, boolean newValue);
    }

    /**
     * View type ids returned by getItemViewType and matched in both onCreateViewHolder and
     * onBindViewHolder; they only need to be distinct.
     */
    private final int HEADER = 0;
    private final int DISCLOSURE = 1;
    private final int FOOTER = 2;
    private final int SWITCH = 3;
    private final int DIVIDER = 4;
    private final int IDEAL = 5;
    private final int SWITCH_FOOTER = 6;
    /**
     * Holds the caller's list object itself, so divider objects inserted by the constructor also
     * show up in the caller's list.
     */
    private List<Object> items;
    private MOPaymentMethodsClickListener mListener;

    public MOPaymentMethodsAdapter(List<Object> list, MOPaymentMethodsClickListener listener, boolean automaticallyAddDividers) {

        if (automaticallyAddDividers) {
            // The list must not be empty: with no items, end is 0 and list.get(-1) throws
            // IndexOutOfBoundsException.
            int end = list.size();
            // A trailing footer or switch footer is left out of the range, so no divider is placed
            // after it.
            if (list.get(end-1) instanceof MOPaymentMethodFooter || list.get(end-1) instanceof MOSwitchFooterCell) end--;
            // Inserting at i shifts only the entries after i, so walking down from the end keeps
            // the lower indices valid. For [Header, A, B], end is 3, and the insertions at 3, 2
            // and 1 give [Header, D, A, D, B, D]. With [Header, A, Footer], end is 2, which gives
            // [Header, D, A, D, Footer].
            for (int i = end; i > 0; i--){
                Object divider = new Object();
                list.add(i, divider);
            }
        }

        items = list;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        // The checks run in order and the first match wins; anything matching none of the classes,
        // including the plain Object dividers, becomes DIVIDER.
        return item instanceof MOPaymentMethodHeader ? HEADER : item instanceof MOPaymentMethodFooter ? FOOTER : item instanceof
                MOPaymentMethodSwitchCell ? SWITCH : item instanceof MOPaymentMethodCell ? DISCLOSURE : item instanceof
                MOIdealIssuerCell ? IDEAL : item instanceof MOSwitchFooterCell ? SWITCH_FOOTER : DIVIDER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case HEADER:
                view = inflater.inflate(R.layout.paymentmethod_header_cell, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;

            case FOOTER:
                view = inflater.inflate(R.layout.paymentmethod_footer_cell, parent, false);
                viewHolder = new FooterViewHolder(view);
                break;

            case SWITCH:
                view = inflater.inflate(R.layout.paymentmethod_switch_cell, parent, false);
                viewHolder = new SwitchViewHolder(view);
                break;

            case DISCLOSURE:
                view = inflater.inflate(R.layout.paymentmethod_disclosure_cell, parent, false);
                viewHolder = new DisclosureViewHolder(view);
                break;

            case IDEAL:
                view = inflater.inflate(R.layout.ideal_issuer_cell, parent, false);
                viewHolder = new IdealIssuerViewHolder(view);
                break;

            case SWITCH_FOOTER:
                view = inflater.inflate(R.layout.switch_footer_cell, parent, false);
                viewHolder = new SwitchFooterViewHolder(view);
                break;

            // The divider layout is the fallback for every view type not listed above.
            default:
                view = inflater.inflate(R.layout.paymentmethod_divider_cell, parent, false);
                viewHolder = new DividerViewHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Branches on the holder's view type, which RecyclerView takes from getItemViewType, so
        // the cast of items.get(position) matches the holder created for that position.
        switch(holder.getItemViewType()) {

            case HEADER:
                final MOPaymentMethodHeader headerItem = (MOPaymentMethodHeader)items.get(position);
                HeaderViewHolder headerVh = (HeaderViewHolder) holder;

                headerVh.header.setText(headerItem.getHeaderText());

                RecyclerView.LayoutParams paramsvh = (RecyclerView.LayoutParams)headerVh .view.getLayoutParams();

                // A header with empty text gets half the usual height, 27.5dp instead of 55dp, and
                // is used as a spacer.
                if (headerItem.getHeaderText().isEmpty()) {
                    paramsvh.height = (int)MyOrder.convertDpToPixel(27.5f, headerVh.view.getContext());
                } else {
                    paramsvh.height = (int)MyOrder.convertDpToPixel(55f, headerVh.view.getContext());
                }
                headerVh.view.setLayoutParams(paramsvh);
                break;

            case DISCLOSURE:
                final MOPaymentMethodCell cellItem = (MOPaymentMethodCell)items.get(position);
                DisclosureViewHolder disclosureVh = (DisclosureViewHolder) holder;

                // A value of 0 or less counts as no image, and the icon is hidden.
                if (cellItem.getImageResource() > 0) {
                    disclosureVh.icon.setImageResource(cellItem.getImageResource());
                    disclosureVh.icon.setVisibility(View.VISIBLE);
                } else {
                    disclosureVh.icon.setVisibility(View.GONE);
                }

                disclosureVh.title.setText(cellItem.getTitle());

                if (cellItem.isShowDisclosure()) {
                    disclosureVh.disclosure.setImageResource(R.drawable.ic_disclosure);
                    disclosureVh.disclosure.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams)disclosureVh.extraText.getLayoutParams();
                    // Passing 0 removes the ALIGN_PARENT_RIGHT rule from the extra text while the
                    // disclosure arrow is shown; the else branch adds the rule back when the arrow
                    // is hidden.
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    disclosureVh.extraText.setLayoutParams(params);

                    disclosureVh.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null){
                                mListener.onItemClick(cellItem);
                            }
                        }
                    });

                } else {
                    disclosureVh.disclosure.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)disclosureVh.extraText.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                    disclosureVh.extraText.setLayoutParams(params);

                    // Clearing the listener keeps a recycled view from still calling back with the
                    // item of a row it showed earlier.
                    disclosureVh.view.setOnClickListener(null);

                }

                // This block runs after the disclosure block and overrides it: the arrow image
                // becomes a checkmark that shows only when the cell is selected, and a click
                // listener is set again. A cell with isShowDisclosure false but isAllowsSelection
                // true is therefore still clickable.
                if (cellItem.isAllowsSelection()){

                    disclosureVh.disclosure.setImageResource(R.drawable.ic_checkmark_wallet);

                    disclosureVh.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null){
                                mListener.onItemClick(cellItem);
                            }
                        }
                    });

                    if (cellItem.isSelected()) {
                        disclosureVh.disclosure.setVisibility(View.VISIBLE);
                    } else {
                        disclosureVh.disclosure.setVisibility(View.GONE);
                    }
                }

                // With no extra text, the text on the view is cleared.
                if (cellItem.getExtraText() != null) {
                    disclosureVh.extraText.setText(cellItem.getExtraText());
                } else {
                    disclosureVh.extraText.setText("");
                }

                // Disabled only changes the colours and the icon alpha; any click listener set
                // above stays in place.
                if (cellItem.getDisabled()) {
                    disclosureVh.view.setBackgroundColor(disclosureVh.view.getContext().getResources().getColor(R.color
                            .disabled_grey));
                    disclosureVh.icon.setAlpha(0.3f);
                    disclosureVh.title.setTextColor(disclosureVh.title.getContext().getResources().getColor(R.color
                            .light_grey_color));
                    disclosureVh.extraText.setTextColor(disclosureVh.extraText.getContext().getResources().getColor(R.color
                            .light_grey_color));
                } else {
                    // A recycled row may still have the disabled look, so the layout's look is set back.
                    disclosureVh.view.setBackgroundColor(disclosureVh.view.getContext().getResources().getColor(android.R
                            .color.white));
                    disclosureVh.icon.setAlpha(1f);
                    disclosureVh.title.setTextColor(disclosureVh.title.getContext().getResources().getColor(R.color
                            .text_color));
                    disclosureVh.extraText.setTextColor(disclosureVh.extraText.getContext().getResources().getColor(R.color
                            .hint_text_color));
                }
                break;

            case FOOTER:
                final MOPaymentMethodFooter footerItem = (MOPaymentMethodFooter)items.get(position);
                FooterViewHolder footerVh = (FooterViewHolder) holder;

                footerVh.footer.setText(footerItem.getFooterText());
                break;

            case SWITCH:
                final MOPaymentMethodSwitchCell switchItem = (MOPaymentMethodSwitchCell)items.get(position);
                SwitchViewHolder switchVh = (SwitchViewHolder) holder;

                switchVh.title.setText(switchItem.getTitle());

                // The old listener is removed before setChecked, so restoring the value on a
                // recycled holder does not fire the previous row's listener with this row's value.
                switchVh.toggle.setOnCheckedChangeListener(null);
                switchVh.toggle.setChecked(switchItem.switchValue());
                switchVh.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // The item is updated before the listener is called, so the value survives
                        // rebinding and the listener sees the new state on the item.
                        switchItem.setSwitchValue(isChecked);

                        if (mListener != null){
                            mListener.switchValueChangedForItem(switchItem, isChecked);
                        }
                    }
                });
                break;

            case IDEAL:
                final MOIdealIssuerCell idealItem = (MOIdealIssuerCell)items.get(position);
                IdealIssuerViewHolder issuerHolder = (IdealIssuerViewHolder) holder;
                issuerHolder.title.setText(idealItem.getIssuer().getName());
                // The issuer logo is loaded from its URL into the icon, with the iDEAL logo passed
                // as the fallback image.
                ImageLoader.getInstance(issuerHolder.icon.getContext()).displayImage(idealItem.getIssuer().getImageURL(), issuerHolder.icon, R.drawable.mo_ideal_logo);

                // With a divider inserted after every entry and no footer, the last issuer sits
                // second to last. For [Header, D, I1, D, I2, D] the size is 6 and I2 is at 4, so
                // only I2's own divider is hidden.
                if (position == (items.size() - 2)) { //if it's the last issuer item
                    issuerHolder.divider.setVisibility(View.GONE);
                } else {
                    issuerHolder.divider.setVisibility(View.VISIBLE);
                }

                // A selected issuer shows a checkmark, and the others show the disclosure arrow.
                if (idealItem.isSelected()) {
                    issuerHolder.disclosure.setImageResource(R.drawable.ic_checkmark_wallet);
                } else {
                    issuerHolder.disclosure.setImageResource(R.drawable.ic_disclosure);
                }

                issuerHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null){
                            mListener.onItemClick(idealItem);
                        }
                    }

                });
                break;

            case SWITCH_FOOTER:
                final MOSwitchFooterCell switchFooterItem = (MOSwitchFooterCell)items.get(position);
                SwitchFooterViewHolder switchFooterVh = (SwitchFooterViewHolder) holder;

                // Attributed text, when present, is shown in place of the plain text.
                switchFooterVh.title.setText(switchFooterItem.getAttributedText() != null ? switchFooterItem.getAttributedText() :
                        switchFooterItem.getText());

                // The footer toggle only reports changes to the listener; its checked state is not
                // set from the item here and the new value is not stored on the item.
                switchFooterVh.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (mListener != null){
                            mListener.switchValueChangedForItem(switchFooterItem, isChecked);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count includes any divider objects inserted by the constructor.
        return items.size();
    }
}
