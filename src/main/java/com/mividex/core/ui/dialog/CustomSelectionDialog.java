/*
 * Single-choice list dialog built from its arguments. It reads the items, title, current value and
 * a date flag, shows them through CustomSelectionListAdapter, and hands a tapped row to the
 * listener from setListener before closing. The Cancel button closes without calling that
 * listener.
 */
package com.mividex.core.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mividex.core.R;

import java.util.List;

/**
 * Dialog for showing single selection dialog (by default a list filled with strings).
 */
public class CustomSelectionDialog extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private CustomSelectionListAdapter adapter;
    private Dialog dialog;
    private String titleName;
    private AdapterView.OnItemClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_selection);
        dialog.getWindow().setBackgroundDrawableResource(
                R.drawable.custom_rounded_corner_gray);

        // The fragment needs an arguments bundle; the keys object_list, title, product_value and
        // isValueDate must match what the caller stored.
        List<String> list = getArguments().getStringArrayList("object_list");
        titleName = getArguments().getString("title");
        String productValue = getArguments().getString("product_value");
        boolean isDateValue = getArguments().getBoolean("isValueDate");


        TextView dialogTitle = (TextView) dialog.findViewById(R.id.txtDialogTitle);
        dialogTitle.setText(titleName);

        Button dialogCancel = (Button) dialog.findViewById(R.id.btnDialogCancel);
        dialogCancel.setOnClickListener(this);

        ListView listItem = (ListView) dialog.findViewById(R.id.listItem);
        listItem.setOnItemClickListener(this);

        // productValue marks the entry to highlight as current, and isDateValue makes the adapter
        // format every entry as a date.
        adapter = new CustomSelectionListAdapter(getActivity(), list, productValue, isDateValue);
        listItem.setAdapter(adapter);

        dialog.show();
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The listener gets the position in the argument list, so callers map it back to their
            // own list.
            listener.onItemClick(parent, view, position, id);
        }
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDialogCancel) {
            // cancel rather than dismiss, so a cancel listener on the dialog also runs.
            dialog.cancel();
        }
    }

    public AdapterView.OnItemClickListener getListener() {
        return listener;
    }

    /**
     * Set the item click listener callback.
     * @param listener the listener to use
     */
    public void setListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }
}
