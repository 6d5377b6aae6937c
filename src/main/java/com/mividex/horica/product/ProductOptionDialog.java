/*
 * Shows a dialog listing the values of one product option and reports the choice to the target
 * fragment through onActivityResult. On OK the result carries "id" and
 * "selectedProductOptionValue"; on cancel it is RESULT_CANCELED. The boolean argument
 * "displayASAP" chooses the mode. In single mode a tap returns that value at once. In multi mode,
 * taps and right swipes add one to a count kept in ProductOptionValueListAdapter and left swipes
 * remove one. The selection is returned when OK is pressed or when the total reaches the option's
 * maximum. The "productOption" argument and a target fragment must be set before the dialog is
 * created.
 */
package com.mividex.horica.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.mividex.core.api.model.ProductOption;
import com.mividex.core.api.model.ProductOptionValue;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.widget.swipe.listview.BaseSwipeListViewListener;
import com.mividex.core.widget.swipe.listview.SwipeListView;
import com.mividex.horica.R;

import java.util.ArrayList;
import java.util.Map;

import nl.mividex.lib.model.MONotification;

/**
 * Product Option Dialog
 */
public class ProductOptionDialog extends DialogFragment implements
        OnClickListener, OnItemClickListener {

	private TextView productTotalCount;
	private ProductOption option;
	/**
	 * Created in onCreateDialog and shared by the cancel path and updateSelectedOption.
	 */
	private Intent resultIntent;
	private Bundle extras;
	private ProductOptionValueListAdapter adapter;
	private boolean multiSelection = false;
	private SwipeListView optionsList;

	/**
	 * Empty public constructor, which the framework needs to re-create the fragment.
	 */
	public ProductOptionDialog() {

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		resultIntent = new Intent();
		extras = new Bundle();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
		        R.drawable.custom_rounded_corner_gray);
		option = (ProductOption) getArguments().getSerializable(
		        "productOption");
		// The "displayASAP" argument decides the mode and defaults to single selection.
		multiSelection = getArguments().getBoolean("displayASAP", false);
		if (multiSelection) {
			dialog.setContentView(R.layout.product_options_dialog_multi_selection);
		} else {
			dialog.setContentView(R.layout.product_options_dialog);
		}

		dialog.findViewById(R.id.layout_proudct_title).setVisibility(
		        View.VISIBLE);
		TextView productTitle = (TextView) dialog.findViewById(R.id.txt_title);
		productTotalCount = (TextView) dialog.findViewById(R.id.txt_count);
		productTitle.setText(option.getName());
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
		adapter = new ProductOptionValueListAdapter(getActivity(),
		        option.getValues(), multiSelection);
		optionsList = (SwipeListView) dialog.findViewById(R.id.optionsList);
		dialog.findViewById(R.id.cancel).setOnClickListener(this);
		if (multiSelection) {
			dialog.findViewById(R.id.ok).setOnClickListener(this);
			// The OK button is wired only in multi mode; in single mode the result is sent from
			// onItemClick.
			optionsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		} else {
			optionsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		}
		swipListeners();
		optionsList.setAdapter(adapter);
		optionsList.setLongClickable(false);
		optionsList.setOnItemClickListener(this);
		// The "total / maximum" counter appears only when more than one value may be chosen. For
		// example, maximum 3 with two counted passes 2 and 3 to lbl_dialog_product_count.
		if (option.getMaximum() > 1)
			productTotalCount.setText(getString(R.string.lbl_dialog_product_count, adapter.getTotalValue(), option.getMaximum()));
		else
			productTotalCount.setVisibility(View.GONE);

		return dialog;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
    public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			// Cancel sends RESULT_CANCELED with an empty extras bundle.
			resultIntent.putExtras(extras);
			getTargetFragment().onActivityResult(getTargetRequestCode(),
			        Activity.RESULT_CANCELED, resultIntent);

			dismiss();
		} else if (v.getId() == R.id.ok) {
			updateSelectedOption();
		}
	}

	/**
	 * Copies the adapter's counts onto the option's own value objects and collects those with a
	 * count above zero. A count of zero is still written, so a value reduced to zero is reset too.
	 */
	public void updateSelectedOption() {
		ArrayList<ProductOptionValue> selectedValues = new ArrayList<ProductOptionValue>();
		Map<String, Integer> selectedValue = adapter.getValues();
		for (ProductOptionValue value : option.getValues()) {
			// Values with no entry in the map keep their quantity and are not selected.
			Integer quantity = selectedValue.get(value.getId());
			if (quantity != null) {
				value.setQuantity(quantity);
				if (quantity > 0)
					selectedValues.add(value);
			}
		}
		// The result is an ArrayList of values, unlike single mode, which sends one
		// ProductOptionValue under the same key.
		extras.putSerializable("selectedProductOptionValue", selectedValues);
		extras.putString("id", option.getId());
		resultIntent.putExtras(extras);
		getTargetFragment().onActivityResult(getTargetRequestCode(),
				Activity.RESULT_OK, resultIntent);
		dismiss();
	}


	private void swipListeners() {
		optionsList.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClosed(int position, boolean fromRight, View view) {
				// A swipe closed from the right adds one, like a tap. From the left it removes
				// one, but only when the total and that row's own count are above zero, so no
				// count goes negative.
				if (adapter != null) {
					if (fromRight)
						addQuntityCount(position);
					else if (adapter.getTotalValue() != 0) {
						int value = adapter.getQuntityMappingValue(adapter.getItem(position));
						if (value == 0)
							return;
						else
							updateQuntityCount(position, false);

					}
				}
			}

			@Override
			public void onClickFrontView(int position) {
				addQuntityCount(position);
			}
		});
	}


	/**
	 * Same rule as the multi-selection branch of onItemClick. Example with maximum 2: the first
	 * add makes the total 1, and the second makes it 2, which equals the maximum. The result is
	 * then sent and the dialog closes. The error path is reached only when the total is already at
	 * or above the maximum.
	 */
	private void addQuntityCount(int position) {
		if (!isMaxProduct()){
			updateQuntityCount(position, true);
			if (adapter.getTotalValue() == option.getMaximum()) {
                updateSelectedOption();
            }
		}
		else
			displayError();
	}

	/**
	 * The dialog is dismissed without sending any result to the target fragment.
	 */
	private void displayError() {
		MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.productmaxoptionlimitreached, option.getMaximum()),
				MONotification.NotificationType.ERROR);
		dismiss();
	}

	/**
	 * Refreshes the counter after each change, even when it is hidden because the maximum is 1 or
	 * less.
	 */
	private void updateQuntityCount(int position, boolean add) {
		adapter.updateQuantity(adapter.getItem(position), add);
		productTotalCount.setText(getString(R.string.lbl_dialog_product_count, adapter.getTotalValue(), option.getMaximum()));
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	        long id) {
		if (multiSelection) {
			if (!isMaxProduct()){
				updateQuntityCount(position, true);
				if (adapter.getTotalValue() == option.getMaximum()) {
                    updateSelectedOption();
                }
			}
			else
				displayError();

		} else {
			// Local intent and bundle, separate from the fields, carrying the single tapped value.
			Intent resultIntent = new Intent();
			Bundle extras = new Bundle();
			extras.putSerializable("selectedProductOptionValue",
			        adapter.getItem(position));
			extras.putString("id", option.getId());
			resultIntent.putExtras(extras);
			getTargetFragment().onActivityResult(getTargetRequestCode(),
			        Activity.RESULT_OK, resultIntent);
			dismiss();
		}
	}

	/**
	 * True when the total is at or above the maximum. With a maximum of 0, total 0 already counts
	 * as full, so every add shows the error.
	 */
	private boolean isMaxProduct() {

		return !(adapter.getTotalValue() < option.getMaximum());

	}
}
