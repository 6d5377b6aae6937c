/*
 * Shows a list of license plates as checkboxes in a custom dialog and reports the chosen plates to
 * a listener. getInstance sets the title, the full list and the preselected list through setters,
 * and onCreate replaces the full list when arguments carry "listObject". The selection lives in
 * ParkingFilterListAdapter, which edits the preselected list in place. Filter hands that list to
 * the listener, Cancel hands null, and both dismiss.
 */
package nl.mividex.lib.ui.v2.order.history.filter;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.R;

public class ParkingFilterDialogFragment extends DialogFragment implements View.OnClickListener {

    private List<String> licensePlates = new ArrayList<>();
    private List<String> selectedLicensePlates = new ArrayList<>();
    private String title;
    private Dialog dialog;
    private ParkingFilterListAdapter parkingFilterListAdapter;
    private OnLicensePlateSelectListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Arguments take precedence over the list given to setFilterList.
            licensePlates = (ArrayList<String>) getArguments().getSerializable("listObject");
        }
    }

    public static ParkingFilterDialogFragment getInstance(
            List<String> selectedLicensePlates,
            @NonNull List<String> licensePlates,
            @NonNull String title
    ) {
        ParkingFilterDialogFragment fragment = new ParkingFilterDialogFragment();

        fragment.setTitle(title);
        fragment.setFilterList(licensePlates);
        fragment.setSelectedFilters(selectedLicensePlates);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A plain Dialog with the custom layout is built, with the window title bar removed and a
        // rounded background set.
        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_multi_selection);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.custom_rounded_corner_gray);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.txtDialogTitle);

        // An empty or null title hides both the title text and the divider line beneath it.
        if (TextUtils.isEmpty(title)) {
            dialogTitle.setVisibility(View.GONE);
            dialog.findViewById(R.id.viewLine1).setVisibility(View.GONE);
        } else {
            dialogTitle.setText(title);
        }

        ListView licensePlateList = (ListView) dialog.findViewById(R.id.list_item);
        TextView displayMsg = (TextView) dialog.findViewById(R.id.txtDisplayMsg);

        // With no plates the message view is shown and no adapter is created, so Filter later
        // calls no listener.
        if (licensePlates != null && licensePlates.size() > 0) {
            parkingFilterListAdapter = new ParkingFilterListAdapter(getActivity(), licensePlates, selectedLicensePlates);
            licensePlateList.setAdapter(parkingFilterListAdapter);
        } else {
            displayMsg.setVisibility(View.VISIBLE);
        }

        dialog.findViewById(R.id.btnDialogFilter).setOnClickListener(this);
        dialog.findViewById(R.id.btnDialogCancel).setOnClickListener(this);

        dialog.show();

        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDialogFilter) {
            if (listener != null && parkingFilterListAdapter != null) {
                // The adapter's selection is the same list object given to setSelectedFilters when
                // that was non-null, so the caller's list has already been changed in place.
                listener.onLicensePlateSelect(parkingFilterListAdapter.getSelectedItems());
            }
        } else if (v.getId() == R.id.btnDialogCancel) {
            if (listener != null) {
                // Null marks a cancel, which the listener can tell apart from an empty selection.
                listener.onLicensePlateSelect(null);
            }
        }

        // Either button closes the dialog after notifying the listener.
        dialog.dismiss();
    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    public void setFilterList(@NonNull List<String> list) {
        this.licensePlates = list;
    }

    public void setSelectedFilters(@NonNull List<String> list) {
        this.selectedLicensePlates = list;
    }

    public void setListener(OnLicensePlateSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the selected plates, or null when the dialog was cancelled.
     */
    public interface OnLicensePlateSelectListener {
        void onLicensePlateSelect(List<String> selectedFilters);
    }

}
