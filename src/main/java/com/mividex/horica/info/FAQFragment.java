/*
 * Loads the FAQ page into a WebView with JavaScript enabled and a cleared cache, and logs a screen
 * view. It toggles the inherited loading view around page loads and shows an error dialog when
 * there is no network. The title is set on each resume.
 */
package com.mividex.horica.info;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mividex.core.CoreFragment;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.NetworkUtility;
import com.mividex.horica.R;

public class FAQFragment extends CoreFragment{


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		
		GAHelper.logScreen(AnalyticsScreenName.FAQ.getName(), getActivity());
		View v = inflater.inflate(R.layout.faq_fragment, container, false);
		WebView webView = (WebView)v.findViewById(R.id.wv_faq);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new myWebClient());
		// Clearing the cache, including files on disk, makes the page be fetched again each time
		// the view is created.
		webView.clearCache(true);
		
		
		// With a network, the loading view is shown before the load and hidden by
		// myWebClient.onPageFinished. Without one, the page is never requested, and the error
		// dialog is shown instead.
		if (NetworkUtility.isNetworkAvailable(getActivity())) {
			showLoadingView(true);
			webView.loadUrl("https://www.shop.example/faq");
		}else{
			showLoadingView(false);
			NetworkUtility.showErrorDialog(getActivity(),
					getActivity().getString(R.string.networkerror)).show();
		}
		
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.sidemenufaq);
	}
	
	/**
	 * Keeps followed links inside this WebView and shows the loading view for each one. Unlike the
	 * terms dialog's client, it does not check getActivity() before toggling.
	 */
	private class myWebClient extends WebViewClient
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {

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
	
}
