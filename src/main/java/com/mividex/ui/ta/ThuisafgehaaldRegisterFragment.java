/*
 * Shows the registration page in a WebView with JavaScript on. A loading view covers each page
 * until it finishes loading. With no network, no page is loaded and an error dialog is shown
 * instead.
 */
package com.mividex.ui.ta;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mividex.R;
import com.mividex.core.CoreFragment;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.NetworkUtility;

public class ThuisafgehaaldRegisterFragment extends CoreFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GAHelper.logScreen(AnalyticsScreenName.THUIS_AFGEHAALD_REGISTER.getName(), getActivity());
		View v = inflater.inflate(R.layout.thuisafgehaaldregister, container, false);
		WebView webView = (WebView) v.findViewById(R.id.wv_register);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new myWebClient());
		if (NetworkUtility.isNetworkAvailable(getActivity())) {
			showLoadingView(true);
			webView.loadUrl("https://www.thuisafgehaald.nl/registreren/item7");
		} else {
			showLoadingView(false);
			NetworkUtility.showErrorDialog(getActivity(), getActivity().getString(R.string.networkerror)).show();
		}
		return v;
	}

	/**
	 * Keeps every link inside this WebView and shows the loading view from the start of each link
	 * until onPageFinished hides it.
	 */
	private class myWebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			showLoadingView(true);
			view.loadUrl(url);
			// Returning true marks the URL as handled here, since view.loadUrl has already started
			// loading it.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			showLoadingView(false);
		}		
	}
	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.thuisafgehaaldregister);
	}
}
