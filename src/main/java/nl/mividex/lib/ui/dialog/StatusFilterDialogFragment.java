/*
 * A dialog fragment that shows a list of strings for the user to pick from. onCreate reads the
 * list from the "listObject" argument. onCreateDialog builds the dialog with an optional title
 * from the "title" argument and either fills the list or shows a message when it is empty. A
 * tapped row goes to the listener given through setListener, and the dialog then closes.
 */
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

public class StatusFilterDialogFragment extends DialogFragment implements
        AdapterView.OnItemClickListener {

    private Dialog dialog;
    private StatusFilterListAdapter statusAdapter;
    private List<String> list = new ArrayList<>();
    private String selectedStatus;
    private AdapterView.OnItemClickListener listener;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing "listObject" entry makes the list null, which onCreateDialog treats like
            // an empty list.
            list = (ArrayList<String>) getArguments().getSerializable("listObject");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity());
        // The window feature must be requested before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_dialog_selection);
        dialog.getWindow().setBackgroundDrawableResource(
                R.drawable.custom_rounded_corner_gray);
        // Without arguments there is no title, and the list left empty by onCreate shows the
        // message.
        String titleName = getArguments() != null ? getArguments().getString("title") : null;
        TextView dailogTitle = (TextView) dialog
                .findViewById(R.id.txtDialogTitle);
        // An empty title also hides the divider under it, so no stray line is left.
        if (TextUtils.isEmpty(titleName)) {
            dailogTitle.setVisibility(View.GONE);
            dialog.findViewById(R.id.viewLine1).setVisibility(View.GONE);
        } else {
            dailogTitle.setText(titleName);
        }
        ListView statusList = (ListView) dialog
                .findViewById(R.id.listItem);
        TextView displayMsg = (TextView) dialog
                .findViewById(R.id.txtDisplayMsg);

        // The adapter is set only for a non-empty list; otherwise the list stays empty and the
        // display message shows instead.
        if (list != null && list.size() > 0) {
            statusAdapter = new StatusFilterListAdapter(getActivity(),
                    list, selectedStatus);
            statusList.setAdapter(statusAdapter);
        } else {
            displayMsg.setVisibility(View.VISIBLE);
        }
        statusList.setOnItemClickListener(this);
        Button dialogCancel = (Button) dialog
                .findViewById(R.id.btnDialogCancel);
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
        // The listener is optional, but the dialog closes on every item click whether or not one
        // is set.
        if (listener != null) {
            listener.onItemClick(parent, view, position, id);
        }
        dialog.dismiss();
    }

    /**
     * The listener lives only in this field, not in the arguments, so it must be set on the
     * instance that is shown.
     */
    public void setListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }


}
