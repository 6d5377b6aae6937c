/*
 * Shows a single-choice dialog of time filter options taken from the fragment arguments, with the
 * current time option highlighted by TimeFilterListAdapter. The options and the current selection
 * are read in onCreate. onCreateDialog builds the dialog, drops the title row when no title is
 * supplied, and shows a no-results message when the list is empty. A row tap is passed to the
 * listener from setListener and then the dialog is dismissed. Cancel closes the dialog without a
 * callback.
 */
package com.mividex.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.ui.model.FilterTimeObj;

import java.util.ArrayList;
import java.util.List;

public class TimeFilterDialogFragment extends DialogFragment implements ListView.OnItemClickListener {


    /**
     * onCreate replaces this with the "listObject" argument when arguments exist, so it may become
     * null; onCreateDialog checks for that.
     */
    private List<FilterTimeObj> list = new ArrayList<FilterTimeObj>();

    private TimeFilterListAdapter adapterTime;

    private AdapterView.OnItemClickListener listener;

    /**
     * Taken from the "selectedTime" argument and passed to the adapter to mark the matching row.
     */
    private FilterTimeObj selectedTime;

    /**
     * Stored so the cancel button and onItemClick both close the same dialog instance.
     */
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            list = (ArrayList<FilterTimeObj>) getArguments().getSerializable("listObject");
            selectedTime = (FilterTimeObj) getArguments().getSerializable("selectedTime");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_selection);
        dialog.getWindow().setBackgroundDrawableResource(
                R.drawable.custom_rounded_corner_gray);

        // When the title is null or empty, both the title view and its divider are hidden.
        String titleName = getArguments() != null ? getArguments().getString("title") : null;

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.txtDialogTitle);

        if (TextUtils.isEmpty(titleName)) {
            dialogTitle.setVisibility(View.GONE);
            dialog.findViewById(R.id.viewLine1).setVisibility(View.GONE);
        } else {
            dialogTitle.setText(titleName);
        }

        ListView listTime = (ListView) dialog.findViewById(R.id.listItem);
        TextView displayMsg = (TextView) dialog.findViewById(R.id.txtDisplayMsg);

        // When there are no options, no adapter is set, and the visible no-results text takes the
        // list's place.
        if (list != null && list.size() > 0) {
            adapterTime = new TimeFilterListAdapter(getActivity(),list,selectedTime);
            listTime.setAdapter(adapterTime);
        } else {
            displayMsg.setVisibility(View.VISIBLE);
            displayMsg.setText(getString(R.string.noresults));
        }

        listTime.setOnItemClickListener(this);

        Button dialogCancel = (Button) dialog.findViewById(R.id.btnDialogCancel);
        dialogCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();

            }
        });
        dialog.show();

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is optional, but the dialog is dismissed after every tap either way.
        if (listener != null) {
            listener.onItemClick(parent, view, position, id);
        }
        dialog.dismiss();

    }

    public void setListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }
}
