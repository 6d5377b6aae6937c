/*
 * ListFragment base with one progressDialog slot shared by a loading spinner and an error message,
 * action-bar title setters that ignore empty or non-positive input, and a helper that hides the
 * soft keyboard.
 */
package com.mividex.horica;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mividex.core.ui.dialog.CustomProgressDialog;

public class BaseListFragment extends ListFragment {
	private CustomProgressDialog progressDialog;
	private InputMethodManager inputMethodManager;

	/**
	 * A new spinner appears only when the slot is empty, so an error dialog that is showing blocks
	 * it. Passing false dismisses whatever dialog holds the slot.
	 */
	public void showLoadingView(boolean showLoading) {
		if (showLoading && progressDialog == null) {
			progressDialog = new CustomProgressDialog(getActivity());
			progressDialog.show();
			hideSoftInput();
		} else if (progressDialog != null && !showLoading) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void setTitle(String titileString) {
		if (!TextUtils.isEmpty(titileString)) {
			if (getActivity() != null && getActivity().getActionBar() != null) {
				getActivity().getActionBar().setTitle(titileString);
			}
		}
	}

	public void setTitle(int titleResourceId) {
		if (titleResourceId > 0 && getActivity() != null && getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle(titleResourceId);
		}
	}

	/**
	 * Shows nothing if a dialog is already up or the fragment is not resumed; the dismiss listener
	 * frees the slot again.
	 */
	public void showErrorDialog(String errorMessage) {
		if (progressDialog == null && isResumed()) {
			progressDialog = new CustomProgressDialog(getActivity(), errorMessage);
			hideSoftInput();
			progressDialog.show(3000);
			progressDialog.setCancelable(true);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					progressDialog = null;
				}
			});
		}
	}

	protected void hideSoftInput() {
		// getActivity() must be non-null here. The manager is cached, and nothing happens when no
		// view has focus.
		View view = getActivity().getCurrentFocus();

		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		if (view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	}
}
