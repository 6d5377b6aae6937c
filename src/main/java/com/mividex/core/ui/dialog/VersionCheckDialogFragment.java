/*
 * Modal alert driven by a serialized VersionStatus from the arguments: it shows the status message
 * and turns at most two of its options into buttons. Each button opens the option's URL, finishes
 * the activity for a close action, or otherwise sets the show flag in VersionCheckCache to false.
 */
package com.mividex.core.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.mividex.core.api.model.VersionStatus;
import com.mividex.core.ui.dialog.helper.VersionCheckCache;

/**
 * Dialog for checking the version of the current application.
 */
public class VersionCheckDialogFragment  extends DialogFragment {

	private VersionStatus status;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			status = (VersionStatus) getArguments().getSerializable("VersionStatus");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both the builder and the fragment are marked non-cancelable, so back presses and outside
        // touches leave the alert open and only a button closes it.
        builder.setCancelable(false);
        setCancelable(false);
		// status comes from the VersionStatus argument, so the fragment must be created with it.
		builder.setTitle("Alert").setMessage(status.getMessage());
		if (status.getOptions() != null && status.getOptions().size() > 0){
			int i = 0;
			// Only the first two options get a button
			for (final VersionStatus.Option item : status.getOptions()) {
				if (i > 1)
					break;
				// Index 0 becomes the positive button and index 1 the negative one.
				if (i == 0)
					builder.setPositiveButton(item.getMessage(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// A non-empty URL takes precedence over the action, and "close"
							// matches in any case.
							if (!TextUtils.isEmpty(item.getUrl()))
								startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(item.getUrl())));
							else
								if (!TextUtils.isEmpty(item.getAction()) && item.getAction().equalsIgnoreCase("close"))
									getActivity().finish();
								else
									VersionCheckCache.setShowVersionDialog(false);

							dialog.dismiss();
						}
					});
				else
					builder.setNegativeButton(item.getMessage(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (!TextUtils.isEmpty(item.getUrl()))
								startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(item.getUrl())));
							else
								if (!TextUtils.isEmpty(item.getAction()) && item.getAction().equalsIgnoreCase("close"))
									getActivity().finish();
								else
									VersionCheckCache.setShowVersionDialog(false);

							dialog.dismiss();
						}
					});
				i++;
			}
		}
		return builder.create();
	}
}
