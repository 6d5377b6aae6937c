/*
 * Shows a full-screen dialog with a title, an image and a WebView that loads the page named by the
 * "URL" argument, plus share and close actions. onCreate reads the URL, and onCreateDialog builds
 * the views from the "media" and "stringText" arguments. MyOrderWebClient shows a progress dialog
 * while a followed link loads and hides it when the page finishes. showLoadingView keeps at most
 * one progress dialog in the progressDialog field.
 */
package com.mividex.horica.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.ui.dialog.CustomProgressDialog;
import com.mividex.core.utils.NetworkUtility;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaUtils;

import nl.mividex.lib.image.ImageLoader;

public class CustomTermsDialogFragment extends DialogFragment implements
		View.OnClickListener {
	private InputMethodManager inputMethodManager;
	private CustomProgressDialog progressDialog;
	/**
	 * Read once in onCreate and reused for loading the page, for the share text and as the
	 * analytics label.
	 */
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments().getString("URL");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = new Dialog(getActivity(),
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.custom_terms_dialog);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// transparent
																		// drawable

		dialog.findViewById(R.id.imgClose).setOnClickListener(this);

		TextView txtTitle = (TextView) dialog.findViewById(R.id.titleText);

		ImageView image = (ImageView) dialog.findViewById(R.id.image);

		// An absent or empty "media" argument shows the bundled ic_merchant_info image. Otherwise
		// ImageLoader fetches the image from that value.
		if (TextUtils.isEmpty(getArguments().getString("media"))) {
			image.setImageResource(R.drawable.ic_merchant_info);
		} else {
			ImageLoader.getInstance(getActivity()).displayImage(
					getArguments().getString("media"), image,
					R.drawable.ic_merchant_info);
		}
		txtTitle.setText(getArguments().getString("stringText"));
		WebView webView = (WebView) dialog.findViewById(R.id.wv_merchant_info);
		dialog.findViewById(R.id.share_terms).setOnClickListener(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyOrderWebClient());
		// With no network, an error dialog is shown, but the load below is still attempted
		// whenever a URL is present.
		if (!NetworkUtility.isNetworkAvailable(getActivity())) {
			showLoadingView(false);
			NetworkUtility.showErrorDialog(getActivity(),
					getActivity().getString(R.string.networkerror)).show();
		}

		// An empty URL leaves the WebView blank and logs no screen view. Note that the first load
		// opens no progress dialog; only followed links do.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
			GAHelper.logScreen(AnalyticsScreenName.TERMS_CONDITION.getName(),
					getActivity());
		}

		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();

		return dialog;
	}

	/**
	 * Keeps followed links inside this WebView by loading them itself and returning true. The
	 * getActivity() checks skip the progress UI once the fragment has no activity, because
	 * showLoadingView needs one to build the dialog.
	 */
	private class MyOrderWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (getActivity() != null) {
				showLoadingView(true);
			}
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (getActivity() != null) {
				showLoadingView(false);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The share text is an HTML string built from the URL by HoricaUtils.getHTMLString, with
		// the sharesubjecttext resource as the subject. The event is logged as MERCHANT/SHARE with
		// the URL as its label.
		if (v.getId() == R.id.share_terms) {
			HoricaUtils.shareThroughURL(
					getActivity(),
					null,
					0,
					HoricaUtils.getHTMLString(url, getActivity()),
					getString(R.string.sharesubjecttext));
			GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(),
					AnalyticsEventAction.SHARE.getName(), url, getActivity());
		} else if (v.getId() == R.id.imgClose) {
			dismiss();
		}
	}

	/**
	 * Creates a progress dialog only if none exists and dismisses only an existing one. For
	 * example, calls of true, true, false create one dialog, ignore the second request, then
	 * dismiss the dialog and clear the field.
	 */
	public void showLoadingView(boolean show) {

		if (show && progressDialog == null) {
			progressDialog = new CustomProgressDialog(getActivity());
			progressDialog.show();
			hideSoftInput();
		} else if (progressDialog != null && !show) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Looks up the InputMethodManager once and caches it. The keyboard is hidden only when the
	 * activity has a focused view whose window token can be used.
	 */
	protected void hideSoftInput() {
		View view = getActivity().getCurrentFocus();
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(
							android.content.Context.INPUT_METHOD_SERVICE);
		}
		if (view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
					0);
		}
	}

}
