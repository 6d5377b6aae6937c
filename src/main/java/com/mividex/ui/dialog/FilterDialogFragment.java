/*
 * Shows a multi-select dialog of string filter options under a header, with the options named in
 * the "itemChecked" argument checked in advance. onCreate reads the options, the header and the
 * earlier selection, and onCreateDialog builds a checkable list from them. Pressing the filter
 * button empties that selection list, calls the listener set through setListener, and then
 * dismisses the dialog. Pressing the close icon dismisses the dialog without calling the listener.
 */
package com.mividex.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mividex.R;

import java.util.ArrayList;
import java.util.List;

public class FilterDialogFragment extends DialogFragment implements
		View.OnClickListener {

	private List<String> list = new ArrayList<String>();
    private List<String> selection;

	private ListView listFilter;

	private View.OnClickListener clickListener;

	private String mHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			list = getArguments().getStringArrayList("listObject");
			mHeader = getArguments().getString("stringText");
            selection = getArguments().getStringArrayList("itemChecked");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.filter_dialog);

		listFilter = (ListView) dialog.findViewById(R.id.filterList);

		dialog.findViewById(R.id.imgClose).setOnClickListener(this);

		TextView txtFilterType = (TextView) dialog
				.findViewById(R.id.txtFilterType);
		txtFilterType.setText(mHeader);

		dialog.findViewById(R.id.btnFilter).setOnClickListener(this);
		ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.filter_dialog_item, list);
        // Multiple choice mode lets the list view track checked positions itself, and
        // getSelectedItems later reads those positions.
        listFilter.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listFilter.setAdapter(dialogAdapter);

        // Each adapter item is matched against the selection with equals, so an option is checked
        // only when an identical string was passed in.
        if(selection != null && selection.size() >0){
            for (int i = 0; i < dialogAdapter.getCount(); i++) {
                String item = dialogAdapter.getItem(i);
                if (selection.contains(item)){
                    listFilter.setItemChecked(i, true);
                }else {
                    listFilter.setItemChecked(i, false);
                }
            }
        }

		dialog.show();
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgClose:
			dismiss();
			break;
		case R.id.btnFilter:
            if (selection != null) {
                // The selection list is emptied before the listener runs, so the listener has to
                // read the choices through getSelectedItems, which uses the list view's checked
                // positions and not this list.
                selection.clear();
            }
			// setListener must be called before the filter button is pressed.
			clickListener.onClick(v);
			dismiss();
			break;
		default:
			break;
		}
	}

	public void setListener(View.OnClickListener listener) {
		clickListener = listener;
	}

	/**
	 * Only valid after onCreateDialog has created listFilter.
	 */
	public List<String> getSelectedItems() {
		List<String> selectedItems = new ArrayList<String>();
		// The checked-positions array can keep positions mapped to false after an item is
		// unchecked, so each value is tested. For example, the entries {0:true, 2:false} return
		// only item 0's text.
		SparseBooleanArray checkedItems = listFilter
				.getCheckedItemPositions();
		if (checkedItems != null) {
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					selectedItems.add(listFilter.getAdapter()
							.getItem(checkedItems.keyAt(i)).toString());
				}
			}
		}
		return selectedItems;
	}

}
