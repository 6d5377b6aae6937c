/*
 * Shows a merchant information page in a WebView. The page URL is built from the environment base
 * URL stored in the user preferences plus a fixed path. The share button shares that same URL and
 * logs an event. The inherited loading view is toggled around page loads, and an error dialog is
 * shown when there is no network.
 */
package com.mividex.horica.info;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mividex.core.CoreFragment;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.NetworkUtility;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaUtils;

public class MerchantTermsFragment extends CoreFragment implements View.OnClickListener{
	
	/**
	 * Assigned in onCreateView and read by onClick, so the share uses whatever environment was
	 * stored when the view was last created.
	 */
	private String url;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		GAHelper.logScreen(AnalyticsScreenName.PRIVACY_POLICY.getName(), getActivity());
		View v = inflater.inflate(R.layout.merchant_terms_fragment, container, false);
		WebView webView = (WebView)v.findViewById(R.id.wv_merchant_info);
		v.findViewById(R.id.share_terms).setOnClickListener(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.clearCache(true);
		webView.setWebViewClient(new MyOrderWebClient());
		
		SharedPreferences userPref = ApiManager.getInstance()
				.getUserPrefSharedPreference();
		
		// base API URL of the selected environment, live by default
		url = userPref.getString("environmentName",
				"https://api.shop.example/api/v1/")+
				"static-info-server/our-merchants";
		
		// With no network, the page is never requested; the loading view is hidden and the error
		// dialog is shown.
		if(NetworkUtility.isNetworkAvailable(getActivity())){
		
			showLoadingView(true);
			webView.loadUrl(url);
		}else{
			showLoadingView(false);
			NetworkUtility.showErrorDialog(getActivity(),
					getActivity().getString(R.string.networkerror)).show();
			
		}
		
		return v;
	}
	
	/**
	 * Loads followed links in this WebView itself, showing the loading view for each and hiding it
	 * once the page has finished.
	 */
	private class MyOrderWebClient extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			showLoadingView(true);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			showLoadingView(false);

		}

	}

	/**
	 * Only share_terms is registered, so no id check is needed. The raw URL is shared, and the
	 * event is logged as MERCHANT/WEBSITE with the URL as its label.
	 */
	@Override
	public void onClick(View v) {
		HoricaUtils.shareThroughURL(getActivity(), null, 0, url, null);
		GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(),
				AnalyticsEventAction.WEBSITE.getName(), url, getActivity());
	}
	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.moreinfomerchant);
	}

}
