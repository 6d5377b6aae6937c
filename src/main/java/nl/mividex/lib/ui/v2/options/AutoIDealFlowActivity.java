/*
 * Runs an iDeal payment fragment that authorises auto recharge with a one-cent payment, and closes
 * the screen when the flow ends. onCreate builds the fragment's arguments and shows it in
 * R.id.fragment. Payment-listener callbacks can swap in another provider fragment, chosen by a
 * class name in the extras. onNewIntent reads the authResult of a returning URI. Every onResume
 * after the first fetches account settings and finishes once an account number is set.
 */
package nl.mividex.lib.ui.v2.options;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.mividex.lib.R;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.model.MOWalletSetting;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.auto.MOAutoRechargeTransaction;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.providers.MOIdealTransactionFragment;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;

/**
 * native ideal flow for initial auto recharge
 */
public class AutoIDealFlowActivity extends MOBaseActivity implements
        MOPaymentStateListener {

    /**
     * Fragment currently placed in R.id.fragment; onPaymentStart replaces it and uses its class
     * name for the back stack entry.
     */
    private MyOrderFragment mContent;

    /**
     * Stays false through the first onResume after onCreate, so the account check runs only on
     * later resumes, such as coming back from another app.
     */
    private boolean checkforAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mowallet);
        mContent = new MOIdealTransactionFragment();
        Bundle bundle = new Bundle();
        // Built locally with fixed values; only its display name and type reach the fragment.
        PaymentProvider prov = new PaymentProvider(true, true,
                PaymentProviderType.IDEAL.getType(), 1,
                true, "iDeal", "iDeal", true);
        // The title, the provider type under the PaymentProvider simple-name key, and the one-cent
        // flag are what the fragment receives.
        bundle.putString("screenTitle", prov.getDisplayName());
        bundle.putString(PaymentProvider.class.getSimpleName(), prov.getType());
        bundle.putBoolean("ONE_CENT_PAYMENT_FOR_AUTHORIZATION", true);


        // Without the extra, the fragment gets no amount key; the default of 10 applies only when
        // the extra exists but is not a double.
        if (getIntent().hasExtra("amount")) {
            bundle.putDouble("amount", getIntent()
                    .getDoubleExtra("amount", 10));
        }
        mContent.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(
                R.id.fragment, mContent).commit();


        // getActionBar can return null depending on the theme, so the up button is configured only
        // when a bar exists.
        if (getActionBar() != null) {

            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri URIdata = intent.getData();

        // Intents without data are ignored.
        if (URIdata != null) {


            String authResult = URIdata
                    .getQueryParameter("authResult");

            // A missing authResult counts as success, as does "Success" in any letter case. For
            // example, "Error" shows "System error: Error" and keeps the activity open.
            if (authResult == null || "Success".equalsIgnoreCase(authResult)) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, "System error: " + authResult,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPaymentStart(PaymentProvider provider,
                               boolean chargeWallet, Bundle extras) {

        // By default, each provider switch can be undone with back.
        onPaymentStart(provider, chargeWallet, extras, true);
    }

    @Override
    public void onPaymentStart(PaymentProvider provider,
                               boolean chargeWallet, Bundle extras,
                               boolean addTransactionToBackStack) {
        // With null extras, the current mContent is committed again unchanged.
        if (extras != null) {
            String fragment = extras.getString("FragmentClass");
            if (!TextUtils.isEmpty(fragment)) {
                // The name is resolved inside the providers package; "MOIdealTransactionFragment"
                // maps to that package's class. A missing class returns without a swap.
                // Instantiation or access errors fall through, so the previous fragment receives
                // the new extras.
                try {
                    mContent = (MyOrderFragment) Class
                            .forName("nl.mividex.lib.ui.v2.providers.".concat(fragment))
                            .newInstance();
                } catch (InstantiationException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                } catch (ClassNotFoundException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                    return;
                }
            }
            mContent.setArguments(extras);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (addTransactionToBackStack) {
            ft.addToBackStack(mContent.getClass().getName());
        }
        ft.replace(R.id.fragment, mContent);
        ft.commit();


    }

    @Override
    public void onPaymentOptionSelect(PaymentOption paymentOption,
                                      Bundle extraData) {

    }

    @Override
    public void onPaymentFailed(PaymentMethod provider, String message,
                                Bundle extraData) {
        // Failure only reports the message and leaves the screen open. Success and cancel both
        // finish.
        onError(message);

    }

    @Override
    public void onPaymentSuccess(PaymentMethod provider, Bundle extraData,
                                 String message) {
        onNotification(message);
        finish();
    }

    @Override
    public void onPaymentCancelled(PaymentMethod provider, Bundle extraData) {

        onError(getResources().getString(R.string.transactioncancelled));
        finish();
    }

    @Override
    public void onInitiatePaypalPayment() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (checkforAccount) {
            getAccountSettings();
        } else {
            checkforAccount = true;
        }
    }

    private void getAccountSettings() {
        showProgressDialog();
        showProgressDialog();
        MOAutoRechargeTransaction rechargeTransaction = new MOAutoRechargeTransaction();
        rechargeTransaction.getAccountSettings(
                new Response.Listener<MOWalletSetting>() {

                    @Override
                    public void onResponse(MOWalletSetting walletSettings) {
                        dismissProgressDialog();
                        // The activity finishes only when the settings hold a non-empty account
                        // number; an error response just removes the progress dialog.
                        if (!TextUtils.isEmpty(walletSettings.getAccountNumber())) {
                            finish();
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        dismissProgressDialog();

                    }
                }, this);

    }
}
