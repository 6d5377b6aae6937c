package com.mividex.core;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import nl.mividex.lib.ui.v2.MOBaseActivityInterface;

/**
 * Base fragment of the app screens. Loading view, title and errors go to the host activity.
 */
public class CoreFragment extends Fragment {

	private InputMethodManager inputMethodManager;

	/**
	 * Waits for an attached activity when getAvailableActivity is called while detached.
	 */
	private IActivityEnabledListener activityEnabledListener;

	public interface IActivityEnabledListener {
		void onActivityEnabled(FragmentActivity activity);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (activityEnabledListener != null && context instanceof FragmentActivity) {
			IActivityEnabledListener listener = activityEnabledListener;
			activityEnabledListener = null;
			listener.onActivityEnabled((FragmentActivity) context);
		}
	}

	/**
	 * Runs the listener now when the fragment has an activity, otherwise as soon as it is attached.
	 */
	protected void getAvailableActivity(IActivityEnabledListener listener) {
		if (getActivity() == null) {
			activityEnabledListener = listener;
		} else {
			listener.onActivityEnabled(getActivity());
		}
	}

	/**
	 * The host shows one loading view for all its fragments. Without a host nothing happens.
	 */
	public void showLoadingView(boolean show) {
		FragmentActivity activity = getActivity();
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).showLoadingView(show);
		} else if (activity instanceof MOBaseActivityInterface) {
			if (show) {
				((MOBaseActivityInterface) activity).showProgressDialog();
			} else {
				((MOBaseActivityInterface) activity).dismissProgressDialog();
			}
		}
	}

	public void setTitle(CharSequence title) {
		if (!TextUtils.isEmpty(title) && getActivity() != null) {
			getActivity().setTitle(title);
		}
	}

	/**
	 * Ids of 0 or below are ignored.
	 */
	public void setTitle(int titleResourceId) {
		if (titleResourceId > 0 && getActivity() != null) {
			getActivity().setTitle(titleResourceId);
		}
	}

	public void showError(String message) {
		if (getActivity() instanceof MOBaseActivityInterface) {
			((MOBaseActivityInterface) getActivity()).onError(message);
		}
	}

	/**
	 * Shows the message with the icon in a dialog; an empty message shows the icon alone.
	 */
	public void showErrorDialog(String message, int iconResId) {
		if (getActivity() != null) {
			new AlertDialog.Builder(getActivity()).setIcon(iconResId).setMessage(message)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	protected void hideSoftInput() {
		if (getActivity() == null) {
			return;
		}
		View view = getActivity().getCurrentFocus();
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		if (view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
