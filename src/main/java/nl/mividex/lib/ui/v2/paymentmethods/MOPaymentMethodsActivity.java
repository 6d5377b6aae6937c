/*
 * Hosts the payment-method screens in the R.id.fragment container, starting with
 * MOPaymentMethodsFragment as the root content. Fragments navigate through openFragment, which
 * replaces the content and pushes a back-stack entry named after the fragment's simple class name.
 * Payment state callbacks close progress dialogs, show a message and pop the back stack to the
 * MOPaymentSmartWalletFragment entry. Those pops depend on that naming.
 */
package nl.mividex.lib.ui.v2.paymentmethods;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import nl.mividex.lib.R;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;

public class MOPaymentMethodsActivity extends MOBaseActivity implements MOPaymentMethodsFragment.OnPaymentMethodInteractionListener, MOPaymentStateListener {

    /**
     * The root payment-methods fragment, registered and looked up by its class's simple name.
     */
    private MyOrderFragment mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mopayment_methods);

        // Add the base view
        if (savedInstanceState == null) {
            mContent = MOPaymentMethodsFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, mContent, MOPaymentMethodsFragment.class.getSimpleName())
                    .commit();
        } else {
            mContent = (MyOrderFragment) getSupportFragmentManager()
                    .findFragmentByTag(MOPaymentMethodsFragment.class.getSimpleName());
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            // Both the icon and the home button act as back.
            case android.R.id.icon:
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }


    @Override
    public void openFragment(MyOrderFragment fragment) {

        // The back-stack entry name is the fragment's simple class name. popBackStack in the
        // payment callbacks finds the smart wallet screen by that name.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();

    }

    @Override
    public void onInitiatePaypalPayment() {
    }

    @Override
    public void onPaymentStart(PaymentProvider provider, boolean chargeWallet, Bundle arg, boolean addtoBackStack) {
        dismissProgressDialog();


        // The container is put back to the root fragment. When a back-stack entry is added, it is
        // named with the full class name, not the simple name used by openFragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (addtoBackStack) {
            ft.addToBackStack(mContent.getClass().getName());
        }

        ft.replace(R.id.fragment, mContent);
        ft.commit();
    }

    @Override
    public void onPaymentStart(PaymentProvider provider, boolean chargeWallet, Bundle arg) {
        // Without the flag, the call defaults to adding a back-stack entry.
        this.onPaymentStart(provider, chargeWallet, arg, true);
    }

    @Override
    public void onPaymentFailed(PaymentMethod paymentProvider, String result, Bundle args) {
        dismissProgressDialog();
        onError(result);


        if (mContent != null) {
            mContent.dismissProgressDialog();
        }



        // Flag 0 pops entries above the smart wallet entry and keeps that entry itself on screen.
        getSupportFragmentManager().popBackStack(MOPaymentSmartWalletFragment.class.getSimpleName(), 0);
    }

    @Override
    public void onPaymentSuccess(PaymentMethod paymentProvider, Bundle args, String message) {
        dismissProgressDialog();

        // The message is shown after popping, once the wallet screen is back on top.
        getSupportFragmentManager().popBackStack(MOPaymentSmartWalletFragment.class.getSimpleName(), 0);
        onNotification(message);
    }

    @Override
    public void onPaymentCancelled(PaymentMethod paymentProvider, Bundle result) {
        dismissProgressDialog();


        // Cancelling is reported through the same error path as a failure, followed by the same
        // pop.
        onError(getResources().getString(R.string.transactioncancelled));
        if (mContent != null) {
            mContent.dismissProgressDialog();
        }

        getSupportFragmentManager().popBackStack(MOPaymentSmartWalletFragment.class.getSimpleName(), 0);
    }

    @Override
    public void onPaymentOptionSelect(PaymentOption option, Bundle args) {
    }
}
