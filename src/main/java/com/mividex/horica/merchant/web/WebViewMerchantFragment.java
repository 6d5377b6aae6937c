/*
 * Shows a merchant's web page inside a full-screen WebView. onCreate reads the page URL and
 * merchant type from the fragment arguments, and onResume uses the merchant type for the title.
 * onCreateView builds the WebView, appends the current latitude and longitude to the URL and loads
 * it, so onCreate must run first. The shared WebViewClient sends tel: links to the dialer and
 * shows or hides the loading view around each page load. goBack lets the host step back through
 * the WebView history before leaving the fragment.
 */
package com.mividex.horica.merchant.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mividex.core.CoreFragment;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.utils.CoreUtils;

/**
 * The web view page of a merchant
 */
public class WebViewMerchantFragment extends CoreFragment {

    private MerchantType currentMerchantType;

    private WebView         webView;

    /**
     * This client is attached only when a URL is loaded in onCreateView.
     */
    private final WebViewClient  webViewClient = new WebViewClient() {

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
	    // Returning true tells the WebView the link was handled here, so it does not load it. Any
	    // other scheme returns false and loads in the page as usual.
	    boolean urloadingOverride = false;
	    if (url.startsWith("tel:")) {
		final Intent intent = new Intent(Intent.ACTION_DIAL, Uri
			.parse(url));
		startActivity(intent);
		urloadingOverride = true;
	    }

	    return urloadingOverride;
	}

	@Override
	public void onPageStarted(final WebView view, final String url,
		final Bitmap favicon) {
	    super.onPageStarted(view, url, favicon);
	    // Each page start shows the loading view and onPageFinished hides it again, so redirects
	    // toggle it once per page.
	    showLoadingView(true);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
	    showLoadingView(false);
	    super.onPageFinished(view, url);
	};
    };

    private String          url;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // When the "URL" argument is missing, url stays null and onCreateView loads nothing.
            url = getArguments().getString("URL");
            currentMerchantType = (MerchantType) getArguments().get("merchantTypeObject");
        }
    }

    public void onResume() {
        super.onResume();
        // The title is set only when a merchant type was passed in the arguments.
        if(currentMerchantType != null) {
            setTitle(currentMerchantType.getName());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	    final Bundle savedInstanceState) {

	// A new WebView is created in code on every onCreateView and replaces the field used by
	// goBack.
	webView = new WebView(getActivity());
	webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
		LayoutParams.FILL_PARENT));

	final WebSettings ws = webView.getSettings();
	// Form data and cache are cleared and LOAD_NO_CACHE is set, so each visit fetches the page
	// again.
	webView.clearFormData();
	webView.clearCache(true);
	ws.setJavaScriptEnabled(true);
	ws.setUseWideViewPort(true);
	ws.setBuiltInZoomControls(true);
	ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

	webView.canGoBack();
	// The user agent is replaced with the system "http.agent" property.
	final String newUA = System.getProperty("http.agent");
	ws.setUserAgentString(newUA);
	if (!TextUtils.isEmpty(url)) {
	    final String fullUrl;
	    // The separator depends on whether a query string already exists: "shop?id=5" becomes
	    // "shop?id=5&lat=..&long=..", while "shop" becomes "shop?lat=..&long=..".
	    if (url.contains("?"))
		fullUrl = url + "&lat="
			+ CoreUtils.getLocationService().getNL_LATITUDE()
			+ "&long="
			+ CoreUtils.getLocationService().getNL_LONGITUDE();
	    else
		fullUrl = url + "?lat="
			+ CoreUtils.getLocationService().getNL_LATITUDE()
			+ "&long="
			+ CoreUtils.getLocationService().getNL_LONGITUDE();
	    webView.setWebViewClient(webViewClient);
	    webView.loadUrl(fullUrl);
	}

	return webView;
    }

    /**
     * Go back on web view.
     *
     * @return true if the web view had no page to go back to
     */
    @SuppressLint("NewApi")
    public boolean goBack() {

	// webView must already exist, so this is only valid after onCreateView. A false result means
	// the WebView used up the back step.
	boolean ret = true;

	if (webView.canGoBack()) {
	    webView.goBack();
	    ret = false;
	}
	return ret;
    }

}
