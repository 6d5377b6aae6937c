/*
 * Shows a dialog with a checkable list of merchant-type filters and reports the result to an
 * OnCategorySelectListener. getInstance fills in the title, the full list and the starting
 * selection through setters. The list adapter edits the selection list in place; the Filter button
 * passes that list to the listener and Cancel passes null. Either button closes the dialog. The
 * listener must be set with setListener before a button is tapped, or the result is dropped.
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
import nl.mividex.lib.model.MOMerchantTypeFilter;

public class CategoryFilterDialogFragment extends DialogFragment implements View.OnClickListener {

    private OnCategorySelectListener listener;
    private List<MOMerchantTypeFilter> categories = new ArrayList<>();
    private List<MOMerchantTypeFilter> selectedCategories = new ArrayList<>();
    private String title;
    private Dialog dialog;
    private CategoryFilterListAdapter categoryFilterListAdapter;

    public CategoryFilterDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // When an arguments bundle exists it replaces the list given to setFilterList.
            // getInstance sets no arguments, so its list is used unless arguments are added
            // separately.
            categories = (ArrayList<MOMerchantTypeFilter>) getArguments().getSerializable("listObject");
        }
    }

    /**
     * Values set here are plain fields, not arguments, so they are not restored when the system
     * recreates the fragment.
     */
    public static CategoryFilterDialogFragment getInstance(List<MOMerchantTypeFilter> selectedCategories, @NonNull List<MOMerchantTypeFilter> categories
            , @NonNull String title) {
        CategoryFilterDialogFragment categoryFilterDialogFragment = new CategoryFilterDialogFragment();
        categoryFilterDialogFragment.setTitle(title);
        categoryFilterDialogFragment.setFilterList(categories);
        categoryFilterDialogFragment.setSelectedFilters(selectedCategories);
        return categoryFilterDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_multi_selection);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.custom_rounded_corner_gray);

        TextView txtDialogTitle = (TextView) dialog.findViewById(R.id.txtDialogTitle);

        // An empty or null title hides both the title view and the line under it.
        if (TextUtils.isEmpty(title)) {
            txtDialogTitle.setVisibility(View.GONE);
            dialog.findViewById(R.id.viewLine1).setVisibility(View.GONE);
        } else {
            txtDialogTitle.setText(title);
        }

        ListView categoryList = (ListView) dialog.findViewById(R.id.list_item);

        TextView txtDisplayMsg = (TextView) dialog.findViewById(R.id.txtDisplayMsg);

        // With an empty or null list no adapter is made and a message view shows instead; the
        // Filter button then does not call the listener.
        if (categories != null && categories.size() > 0) {
            categoryFilterListAdapter = new CategoryFilterListAdapter(getActivity(), categories, selectedCategories);
            categoryList.setAdapter(categoryFilterListAdapter);
        } else {
            txtDisplayMsg.setVisibility(View.VISIBLE);
        }

        dialog.findViewById(R.id.btnDialogFilter).setOnClickListener(this);
        dialog.findViewById(R.id.btnDialogCancel).setOnClickListener(this);

        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnDialogFilter) {
            if (listener != null && categoryFilterListAdapter != null) {
                // When a non-null list was passed to setSelectedFilters, the adapter's list is
                // that same object, so the caller's list already holds the changes.
                listener.onCategorySelect(categoryFilterListAdapter.getSelectedItems());
            }
        } else if (view.getId() == R.id.btnDialogCancel) {

            if (listener != null) {
                // Null marks a cancel, as distinct from an empty selection list.
                listener.onCategorySelect(null);
            }
        }

        dialog.dismiss();

    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    public void setFilterList(@NonNull List<MOMerchantTypeFilter> list) {
        categories = list;
    }

    public void setSelectedFilters(@NonNull List<MOMerchantTypeFilter> list) {
        selectedCategories = list;
    }

    public void setListener(OnCategorySelectListener listener) {
        this.listener = listener;
    }

    public interface OnCategorySelectListener {
        void onCategorySelect(List<MOMerchantTypeFilter> merchantTypeFilters);
    }
}
