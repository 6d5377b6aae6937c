/*
 * Shows the mandate terms, passed as HTML in the fragment arguments, in a WebView. When the next
 * button is pressed it moves the host activity to the signature step, so the host must implement
 * OnFragmentStateChangeListener, which onAttach checks.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class MOWalletMandateTermsFragment extends MyOrderFragment implements View.OnClickListener {

    public static final String EXTRA_TERMS_TEXT = "EXTRA_TERMS_TEXT";

    private OnFragmentStateChangeListener stateChangeListener;
    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_mandate_terms, container, false);
        nextButton = (Button) view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);

        WebView termsWebView = (WebView) view.findViewById(R.id.termsWebView);
        // The arguments must hold the terms text; a missing value makes getBytes throw.
        String termsHtml = getArguments().getString(EXTRA_TERMS_TEXT);
        // Passing the HTML base64-encoded lets loadData accept characters such as '#' and '%' that
        // would otherwise be read as URL syntax. The bytes come from the platform default charset,
        // UTF-8 on Android, matching the declared charset.
        String encodedHtml = Base64.encodeToString(termsHtml.getBytes(), Base64.DEFAULT);
        termsWebView.getSettings().setDefaultTextEncodingName("utf-8");
        termsWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnFragmentStateChangeListener) {
            this.stateChangeListener = (OnFragmentStateChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
        }
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();

        // The same arguments, terms text included, are passed on to the next state.
        if (viewID == R.id.nextButton && stateChangeListener != null) stateChangeListener.onStateChange(MyOrderStateEnum.MANDATE_SIGNATURE, true, getArguments());
    }
}
