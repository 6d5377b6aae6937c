/*
 * Shows one policy entry: it reads the PolicyItem from its arguments, shows the entry's logo and
 * sets the title to its name, then loads its URL in a WebView with JavaScript on. While a page
 * loads, a loading view is shown, and the inner client hides it again when the page finishes. With
 * no network, nothing is loaded and an error dialog appears instead. The share button sends the
 * entry's URL wrapped as HTML and logs an analytics event.
 */
package com.mividex.horica.info.policy;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mividex.core.CoreFragment;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.NetworkUtility;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaUtils;

public class PolicyItemFragment extends CoreFragment implements View.OnClickListener {

    private ImageView imageView;
    private PolicyItem item;
    /**
     * Taken from the item in onCreateView; inside MyWebClient the parameter named url hides this
     * field.
     */
    private String url = null;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.policy_item_fragment, container, false);
        // Needs arguments holding a PolicyItem under "policyItem"; with no arguments set,
        // getArguments() returns null and this line throws.
        item = (PolicyItem) this.getArguments().getSerializable("policyItem");
        imageView = (ImageView) v.findViewById(R.id.image);
        v.findViewById(R.id.share_terms).setOnClickListener(this);
        url = item.getUrl();

        imageView.setImageResource(item.getResourceId());
        setTitle(item.getName());
        WebView webView = (WebView) v.findViewById(R.id.wv_faq);
        // Clearing with true also removes cached files on disk, so the page is fetched from the
        // network each time.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebClient());
        if (NetworkUtility.isNetworkAvailable(getActivity())) {
            // Shown before loading starts; MyWebClient.onPageFinished hides it.
            showLoadingView(true);
            webView.loadUrl(url);
        } else {
            showLoadingView(false);
            NetworkUtility.showErrorDialog(getActivity(), getActivity().getString(R.string.networkerror)).show();
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        HoricaUtils.shareThroughURL(getActivity(), null, 0,
                HoricaUtils.getHTMLString(item.getUrl(),getActivity()),getString(R.string.sharesubjecttext));
        GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(),
                AnalyticsEventAction.POLICY.getName(), item.getUrl(), getActivity());
    }


    private class MyWebClient extends WebViewClient {

        /**
         * Loading the link here and returning true keeps every followed link inside this WebView
         * and shows the loading view again for each new page.
         */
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
}
