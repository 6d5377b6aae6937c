/*
 * Dialog that lists date strings from its arguments, rewritten from a day-month-year form into a
 * weekday form. A tapped row goes to the listener from setListener, and then the dialog closes.
 * With an empty list it hides the list and shows the no-results text instead.
 */
package com.mividex.core.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mividex.core.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dialog to show a list of dates and use the SimpleDateFormat to format the list of to string items.
 */
public class ListDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	private List<String> list = new ArrayList<>();
	private List<String> displayList = new ArrayList<>();
	private ArrayAdapter<String> adapterDate;
	private Dialog dialog;
	private AdapterView.OnItemClickListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The empty default is replaced only when arguments exist, so without them the dialog
			// takes the no-results branch.
			list = getArguments().getStringArrayList("listObject");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity());

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.date_dialog);


		ListView listDate = (ListView) dialog.findViewById(R.id.listDate);
		TextView displayMsg = (TextView) dialog.findViewById(R.id.txtDisplayMsg);
		if (list.size() > 0) {
			for (String dateList : list) {
				try {
					// Input must match dd-MM-yy. The output is the weekday name, day number and
					// full month name, with names in the default locale.
					Date date = new SimpleDateFormat("dd-MM-yy").parse(dateList);
					displayList.add(new SimpleDateFormat("EEEE d MMMM").format(date));
				} catch (Exception ex) {
					// An entry that fails to parse is logged and left out of the displayed rows.
					Log.e(ListDialogFragment.class.getName(), ex.getMessage());
				}
			}
			adapterDate = new ArrayAdapter<>(getActivity(), R.layout.date_dialog_list, displayList);
			listDate.setAdapter(adapterDate);
		} else {
			listDate.setVisibility(View.GONE);
			displayMsg.setVisibility(View.VISIBLE);
			displayMsg.setText(getString(R.string.noresults));
		}

		// Positions passed on are indexes into the displayed rows.
		listDate.setOnItemClickListener(this);

		dialog.show();
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			listener.onItemClick(parent, view, position, id);
		}
		dialog.dismiss();
	}

	/**
	 * Set the item click listener callback.
	 * @param listener the listener to use
	 */
	public void setListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}




}
