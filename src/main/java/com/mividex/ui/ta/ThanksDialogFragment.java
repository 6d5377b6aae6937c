/*
 * Shows a full-screen dialog with no title and a transparent background, listing the thanks given
 * for a meal with the meal title in its header. The list and title are handed in through
 * setThanksDetails. That call has to come before the dialog is created, because onCreateDialog
 * reads them once through loadData. The close icon dismisses the dialog.
 */
package com.mividex.ui.ta;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.core.api.model.Thanks;

import java.util.List;

/**
 * Dialog to display the thanks given for a meal.
 */
public class ThanksDialogFragment extends DialogFragment {

	private String title;
	private List<Thanks> thnaksList;
	private TextView txtTitle;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout reuses the cook dialog's list and header ids.
        dialog.setContentView(R.layout.cook_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        final ListView listOfThanks = (ListView) dialog.findViewById(R.id.listCook);
        txtTitle = (TextView) dialog.findViewById(R.id.textView1);
        final ImageView imgLeft = (ImageView) dialog.findViewById(R.id.imgLeft);

        imgLeft.setImageResource(R.drawable.food_icon);

        // txtTitle must be looked up before this call, since loadData writes the header into it.
        loadData(listOfThanks);

        final View closeView = dialog.findViewById(R.id.imgClose);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        return dialog;
    }

	/**
	 * Set the thanks details corresponding to the thanks list
	 * 
	 * @param thanks
	 *            the thanks list
	 * @param title
	 *            the meal to whom the thanks corresponds
	 */
	public void setThanksDetails(final List<Thanks> thanks, final String title) {
        this.thnaksList = thanks;
        this.title = title;
    }

	/**
	 * Method to update the adapter list
	 * 
	 * @param listOfThanks
	 *            the listView of thanks.
	 */
	private void loadData(final ListView listOfThanks) {
        ThanksAdapter thanksAdapter;
        // A null or empty list sets no adapter, so the list view stays empty.
        if (thnaksList != null && thnaksList.size() > 0) {
            thanksAdapter = new ThanksAdapter(getActivity(), thnaksList);
            listOfThanks.setAdapter(thanksAdapter);
        }

        if (!TextUtils.isEmpty(title)) {
            // The header is the bedankjesvoor string, a space, then the title; a null or empty
            // title leaves the header as laid out.
            txtTitle.setText(getString(R.string.bedankjesvoor) + " " + title);
        }
    }
}
