/*
 * Hosts the two-step mandate flow, terms then signature, swapping fragments in R.id.fragment as
 * they report state changes through onStateChange. The terms text comes from the launching intent
 * and is handed to the terms fragment. MANDATE_FINISH from the signature fragment ends the
 * activity with RESULT_OK, while the close button ends it with RESULT_CANCELED.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * Activity used to handle the mandate process
 */
public class MOWalletMandateActivity extends MOBaseActivity implements OnFragmentStateChangeListener, View.OnClickListener {

    public static final String EXTRA_TERMS_TEXT = "EXTRA_TERMS_TEXT";

    private MyOrderStateEnum currentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet_mandate);
        findViewById(R.id.closeButton).setOnClickListener(this);

        // The mandate flow starts at the terms step on first creation and ignores any arguments passed in.
        if (savedInstanceState == null) {
            onStateChange(MyOrderStateEnum.MANDATE_TERMS, false, null);
        } else {
            // After recreation the fragment manager has already put back the shown fragment, so
            // only the title is rebuilt, chosen from that fragment's type.
            boolean signatureShown = getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MOWalletMandateSignatureFragment;
            ((TextView)findViewById(R.id.titleLabel)).setText(signatureShown ? R.string.walletmandatesignaturetitle : R.string.walletmandatetermstitle);
        }
    }

    @Override
    public void onStateChange(MyOrderStateEnum state, boolean supportBack, Bundle fragmentArguments){
        MyOrderFragment fragment = null;
        Bundle arguments = new Bundle();

        int titleResourceId = 0;

        switch (state){
            case MANDATE_TERMS:
                titleResourceId = R.string.walletmandatetermstitle;
                fragment = new MOWalletMandateTermsFragment();
                // The key must match the one MOWalletMandateTermsFragment reads, which holds the
                // same string value.
                arguments.putString(EXTRA_TERMS_TEXT, getIntent().getStringExtra(EXTRA_TERMS_TEXT));
                break;
            case MANDATE_SIGNATURE:
                titleResourceId = R.string.walletmandatesignaturetitle;
                fragment = new MOWalletMandateSignatureFragment();
                break;
            case MANDATE_FINISH:
                // The finishing step adds no fragment and skips the title update.
                setResult(RESULT_OK);
                finish();
                return;
            default:
                break;
        }

        ((TextView)findViewById(R.id.titleLabel)).setText(titleResourceId);

        if (fragment != null){
            fragment.setArguments(arguments);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // replace removes the previous step's fragment, and without addToBackStack the
            // transaction records no back-stack entry.
            fragmentTransaction.replace(R.id.fragment, fragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeButton) {
            // Cancelling hands the launching intent back as result data.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }
}
