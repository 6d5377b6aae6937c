/*
 * Hosts the wallet and payment fragments in the R.id.fragment container. On create it requires a
 * valid login and otherwise opens the login screen for a result. It then shows either the fragment
 * class named in the intent or MOWalletFragment, and keeps that fragment as moWalletFragment.
 * Payment callbacks replace mContent with provider or option fragments built from a package prefix
 * plus a class name taken from the bundle. Failure, success and cancellation clear the back stack
 * and put moWalletFragment back. payPalPaymentRunning is true only between onInitiatePaypalPayment
 * and the next payment start or outcome.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.login.MOLoginActivity;
import nl.mividex.lib.ui.v2.providers.MOIdealTransactionFragment;
import nl.mividex.lib.ui.v2.providers.MOPayPalTransactionHelper;

public class MOWalletActivity extends MOBaseActivity implements MOPaymentStateListener{
    /**
     * Intent extra holding a fully qualified MyOrderFragment class name to show instead of
     * MOWalletFragment.
     */
    public static final String FULL_QUALIFIED_NAME_OF_WALLET_FRAGMENT = "walletFragmentcalss";
    /**
     * Bundle key holding a simple class name. The package prefix it is joined to depends on the
     * callback: providers for onPaymentStart and options for onPaymentOptionSelect.
     */
    public static final String FRAGMENT_CLASS_ARGS = "FragmentClass";
    public static final String ANIMATE_AUTOMATIC_RELOAD = "ANIMATE_AUTOMATIC_RELOAD";
    private static final int REQUEST_TO_LOGIN = 0;
    /**
     * mContent is whatever fragment was last committed. moWalletFragment is the home fragment
     * restored after every payment outcome.
     */
    private MyOrderFragment mContent;
    private MyOrderFragment moWalletFragment;
    private MOPayPalTransactionHelper moPayPalTransactionHelper;
    private boolean payPalPaymentRunning;

    /**
     * A value above zero means an animation resource is set. The transaction code applies
     * animations only when the needed values are all positive.
     */
    private Integer fragmentEnterAnimResource = new Integer(0);
    private Integer fragmentExitAnimResource = new Integer(0);
    private Integer fragmentPopEnterAnimResource = new Integer(0);
    private Integer fragmentPopExitAnimResource = new Integer(0);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mowallet);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        String fragmentClass = null;
        if(getIntent().getExtras()!=null) {
            fragmentClass = getIntent().getExtras().getString(FULL_QUALIFIED_NAME_OF_WALLET_FRAGMENT);
        }
        // Without a valid login no fragment is shown yet. onActivityResult adds one after a
        // successful login.
        if (!MyOrder.getInstance().isValidLogin()) {
            startActivityForResult(new Intent(this, MOLoginActivity.class), REQUEST_TO_LOGIN);
        } else {
            if (!TextUtils.isEmpty(fragmentClass)) {
                try {
                    // The class must be a MyOrderFragment with a public no-argument constructor
                    // for newInstance and the cast to work.
                    // Payment results put this fragment back, as they do the default wallet.
                    mContent = moWalletFragment = (MyOrderFragment) Class.forName(fragmentClass).newInstance();

                } catch (InstantiationException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                } catch (ClassNotFoundException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                    // A class that cannot be found ends onCreate here, leaving the container
                    // empty.
                    return;
                }
            } else {
                if(mContent==null) {
                    moWalletFragment = new MOWalletFragment();
                    mContent = moWalletFragment;
                }
            }
            // The whole intent extras bundle, including the class name key, becomes the fragment's
            // arguments.
            mContent.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, mContent).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from login, the default wallet fragment is built here. The intent's class name
        // extra is not consulted on this path.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TO_LOGIN) {
            if (MyOrder.getInstance().isValidLogin()) {
                if(mContent==null) {
                    moWalletFragment = new MOWalletFragment();
                    mContent = moWalletFragment;
                }
                mContent.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment, mContent).commit();
            }
        }
        // Any return without a valid login, including a cancelled login, closes the activity.
        if (!MyOrder.getInstance().isValidLogin()) {
            finish();
        }
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    public boolean isPayPalPaymentRunning(){
        return payPalPaymentRunning;
    }

    @Override
    public void onPaymentStart(PaymentProvider provider, boolean selectPaymentOption,Bundle arg, boolean addtoBackStack) {
        payPalPaymentRunning = false;
        dismissProgressDialog();
        // PayPal starts its helper but does not return, so the fragment replacement below still
        // runs for the same call.
        if (PaymentProviderType.fromName(provider.getType()) == PaymentProviderType.PP) {
            doPayPalPayment(arg);
        }
        if(arg!=null) {
            String fragmentClass = arg.getString(FRAGMENT_CLASS_ARGS);
            if (!TextUtils.isEmpty(fragmentClass)) {
                try {
                    // Example: "MOIdealTransactionFragment" resolves to
                    // nl.mividex.lib.ui.v2.providers.MOIdealTransactionFragment.
                    mContent = (MyOrderFragment) Class.forName("nl.mividex.lib.ui.v2.providers." + fragmentClass).newInstance();

                } catch (InstantiationException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                    return;
                } catch (IllegalAccessException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                    return;
                } catch (ClassNotFoundException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                    return;
                }
                mContent.setArguments(arg);
            }
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        // When all four values are positive, the enter, exit and pop animations are set. When only
        // enter and exit are positive, just that pair is used. Otherwise the default transition
        // applies.
        if (fragmentEnterAnimResource.intValue() > 0 && fragmentExitAnimResource.intValue() > 0 && fragmentPopEnterAnimResource.intValue() > 0 && fragmentPopExitAnimResource.intValue() > 0) {
            fragmentTransaction.setCustomAnimations(fragmentEnterAnimResource, fragmentExitAnimResource, fragmentPopEnterAnimResource,
                    fragmentPopExitAnimResource);
        } else {
            if (fragmentEnterAnimResource.intValue() > 0 && fragmentExitAnimResource.intValue() > 0) {
                fragmentTransaction.setCustomAnimations(fragmentEnterAnimResource, fragmentExitAnimResource);
            }
        }
        // The back stack entry is named after the fragment's class so it can be identified later.
        if (addtoBackStack) {
            fragmentTransaction.addToBackStack(mContent.getClass().getName());
        }
        fragmentTransaction.replace(R.id.fragment, mContent);
        fragmentTransaction.commit();
    }

    @Override
    public void onPaymentStart(PaymentProvider provider,boolean selectPaymentOption, Bundle arg) {
        // The shorter form always adds the new fragment to the back stack.
        onPaymentStart(provider,selectPaymentOption,arg,true);
    }

    @Override
    public void onPaymentOptionSelect(PaymentOption options, Bundle extra) {
        if(extra!=null) {
            String fragmentClass = extra.getString(FRAGMENT_CLASS_ARGS);
            if (!TextUtils.isEmpty(fragmentClass)) {
                try {
                    // Option fragments are looked up under the options package. For example, a
                    // bundle value "X" resolves to nl.mividex.lib.ui.v2.options.X.
                    mContent = (MyOrderFragment) Class.forName("nl.mividex.lib.ui.v2.options." + fragmentClass).newInstance();

                } catch (InstantiationException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                    return;
                } catch (IllegalAccessException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                    return;
                } catch (ClassNotFoundException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                    return;
                }
                mContent.setArguments(extra);
            }
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        if (fragmentEnterAnimResource.intValue() > 0 && fragmentExitAnimResource.intValue() > 0 && fragmentPopEnterAnimResource.intValue() > 0 && fragmentPopExitAnimResource.intValue() > 0) {
            fragmentTransaction.setCustomAnimations(fragmentEnterAnimResource, fragmentExitAnimResource, fragmentPopEnterAnimResource,
                    fragmentPopExitAnimResource);
        } else {
            if (fragmentEnterAnimResource.intValue() > 0 && fragmentExitAnimResource.intValue() > 0) {
                fragmentTransaction.setCustomAnimations(fragmentEnterAnimResource, fragmentExitAnimResource);
            }
        }
        // Unlike onPaymentStart, option screens are always added to the back stack.
        fragmentTransaction.addToBackStack(mContent.getClass().getName());
        fragmentTransaction.replace(R.id.fragment, mContent);
        fragmentTransaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a redirect URI delivered back to this activity. A missing authResult shows
        // nothing. Any value other than "Success" (case-insensitive) is shown in a toast.
        Uri URIdata = intent.getData();
        if (URIdata != null) {
            String decodedQueryString = URIdata.getQueryParameter("authResult");
            if (decodedQueryString!=null && !"Success".equalsIgnoreCase(decodedQueryString))
                Toast.makeText(this, "System error: " + decodedQueryString, Toast.LENGTH_SHORT).show();

            // If the iDEAL transaction fragment is the one in that container, it is told the bank
            // callback arrived.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if(fragment instanceof MOIdealTransactionFragment) {
                ((MOIdealTransactionFragment)fragment).setCallbackFromIdeal(true);
            }
        }
    }

    @Override
    public void onPaymentFailed(PaymentMethod paymentMethod,String msg,Bundle extras) {
        payPalPaymentRunning = false;
        dismissProgressDialog();
        // The message goes to the base activity's error display. The current fragment's own dialog
        // is also closed, since it may have opened one.
        onError(msg);
        if (mContent!=null) {
            mContent.dismissProgressDialog();
        }
        // Clearing the stack first keeps the back button from returning to payment screens after
        // the home fragment is restored.
        clearBackStack();
        mContent = moWalletFragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, mContent).commit();
    }

    @Override
    public void onPaymentSuccess(PaymentMethod paymentMethod,Bundle extras, String message) {
        payPalPaymentRunning = false;
        dismissProgressDialog();
        clearBackStack();
        mContent = moWalletFragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, mContent).commit();
        // The success message is shown as a notification, then the activity closes.
        onNotification(message);
        // After success the activity closes as soon as the notification is raised.
        finish();
    }

    @Override
    public void onPaymentCancelled(PaymentMethod paymentMethod,Bundle extras) {
        payPalPaymentRunning = false;
        dismissProgressDialog();
        onError(getResources().getString(R.string.transactioncancelled));
        if (mContent!=null) {
            mContent.dismissProgressDialog();
        }
        clearBackStack();
        mContent = moWalletFragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, mContent).commit();
        clearBackStack();
    }

    @Override
    public void onInitiatePaypalPayment() {
        payPalPaymentRunning = true;
    }

    /**
     * popBackStack is asynchronous, so the count does not drop during the loop and one pop is
     * queued per entry.
     */
    public void clearBackStack() {
        for (int entry = 0; entry < getSupportFragmentManager().getBackStackEntryCount(); entry++) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * onPaymentStart has just dismissed the previous dialog, so a new one is shown here. It stays
     * up until an outcome callback dismisses it. The helper receives this activity and the start
     * bundle.
     */
    public void doPayPalPayment(final Bundle arg) {
        showProgressDialog();
        moPayPalTransactionHelper = new MOPayPalTransactionHelper(this,arg,this,this);
        moPayPalTransactionHelper.startTransaction();
    }
}
