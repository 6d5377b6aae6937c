package nl.mividex.lib.ui.dialog;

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

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.R;

/**
 * Selection dialog listing the strings passed under "listObject", with an optional "title".
 * Tapping a row forwards the click to the listener and closes the dialog.
 */
public class StatusFilterDialogFragment extends DialogFragment implements
        AdapterView.OnItemClickListener {

    private Dialog landingPlaceDialog;
    private StatusFilterListAdapter adapterDate;
    private List<String> list = new ArrayList<>();
    private String selectedTime;
    private AdapterView.OnItemClickListener listener;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument must be an ArrayList<String>, or this cast fails. Without arguments,
            // the list stays empty.
            list = (ArrayList<String>) getArguments().getSerializable("listObject");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        landingPlaceDialog = new Dialog(getActivity());
        // requestFeature must come before setContentView.
        landingPlaceDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        landingPlaceDialog.setContentView(R.layout.custom_dialog_selection);
        landingPlaceDialog.getWindow().setBackgroundDrawableResource(
                R.drawable.custom_rounded_corner_gray);
        // Without arguments there is no title, and the list left empty by onCreate shows the
        // message.
        String titleName = getArguments() != null ? getArguments().getString("title") : null;
        TextView dailogTitle = (TextView) landingPlaceDialog
                .findViewById(R.id.txtDialogTitle);
        // With no title, both the title and its divider line are hidden.
        if (TextUtils.isEmpty(titleName)) {
            dailogTitle.setVisibility(View.GONE);
            landingPlaceDialog.findViewById(R.id.viewLine1).setVisibility(View.GONE);
        } else {
            dailogTitle.setText(titleName);
        }
        ListView listDate = (ListView) landingPlaceDialog
                .findViewById(R.id.listItem);
        TextView displayMsg = (TextView) landingPlaceDialog
                .findViewById(R.id.txtDisplayMsg);

        if (list != null && list.size() > 0) {
            adapterDate = new StatusFilterListAdapter(getActivity(),
                    list, selectedTime);
            listDate.setAdapter(adapterDate);
        } else {
            // A null or empty list shows the message view instead of rows.
            displayMsg.setVisibility(View.VISIBLE);
        }
        listDate.setOnItemClickListener(this);
        Button dialogCancel = (Button) landingPlaceDialog
                .findViewById(R.id.btnDialogCancel);
        dialogCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                landingPlaceDialog.cancel();
            }
        });
        landingPlaceDialog.show();

        return landingPlaceDialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The position indexes the list passed in the arguments. The listener is optional, and
            // the dialog closes either way.
            listener.onItemClick(parent, view, position, id);
        }
        landingPlaceDialog.dismiss();
    }

    public void setListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }


}
