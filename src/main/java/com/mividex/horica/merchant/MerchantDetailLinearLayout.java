package com.mividex.horica.merchant;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;

import com.mividex.core.CoreFragment;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.ui.dialog.CustomProgressDialog;
import com.mividex.horica.R;

/**
 * Base class to merchant tabs on details UI.
 */
public class MerchantDetailLinearLayout extends LinearLayout {

	/**
	 * At most one dialog exists at a time; null whenever no dialog is showing.
	 */
	private CustomProgressDialog progressDialog;
	private boolean viewInit = false;
	protected CoreFragment fragment;

	/**
	 * Private, so callers and subclasses have to use the constructor that takes a fragment.
	 */
	private MerchantDetailLinearLayout(Context context) {
		super(context);
	}

	public MerchantDetailLinearLayout(Context context, CoreFragment fragment) {
		super(context);
		this.fragment = fragment;
	}

	public boolean isInitialized() {
		return viewInit;
	}

	/**
	 * Initialize merchant data and populate in UI
	 * 
	 * @param merchant
	 * @param placeHolderImageResourceId
	 */
	public void showMerchantDetails(Merchant merchant, int placeHolderImageResourceId) {
		// Only flips the flag. Subclasses call this so isInitialized() turns true once details
		// were shown.
		viewInit = true;
	}

	/**
	 * Show progress dialog
	 */
	protected void showProgressDialog() {
		// A second call while a dialog is showing does nothing, so dialogs never stack.
		if (progressDialog == null) {
			progressDialog = new CustomProgressDialog(getContext(), getContext().getResources().getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Hide and dispose progress dialog
	 */
	protected void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so the next showProgressDialog builds a fresh dialog.
			progressDialog = null;
		}
	}

	/**
	 * Method to check network availability
	 * 
	 * @return <code>true</code>, if network available otherwise <code>false</code>.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		// A connection that is still being set up also counts as available.
		if ((netInfo != null) && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Method to get dynamic divider view
	 * 
	 * @return divider view
	 */
	public View getDividerView() {
		View horizontalDividerView = new View(getContext());
		horizontalDividerView.setBackgroundColor(getResources().getColor(R.color.divider_view_color));
		// Full width, with the height taken from a dimension resource in pixels.
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.divider_height));
		horizontalDividerView.setLayoutParams(params);
		return horizontalDividerView;
	}
}
