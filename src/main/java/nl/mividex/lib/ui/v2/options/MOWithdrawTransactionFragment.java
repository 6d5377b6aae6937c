/*
 * Lets the user withdraw wallet money to a known bank account. Account settings are fetched when
 * the activity is created and again on each OK click. An empty account number opens an information
 * screen about the bank account; otherwise bankKnown is set and, on the click path, the entered
 * amount is sent with the inherited performTransaction. Results of the launched screens return
 * through onActivityResult, where any cancellation is reported to the host listener as a cancelled
 * payment.
 */
package nl.mividex.lib.ui.v2.options;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.model.MOVerify;
import nl.mividex.lib.model.MOWalletSetting;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.withdraw.MOWithdrawTransaction;
import nl.mividex.lib.ui.v2.MOInformationActivity;
import nl.mividex.lib.ui.v2.MOTransactionFragment;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.utils.MyOrderUtils;
import nl.mividex.lib.utils.PriceUtils;

public class MOWithdrawTransactionFragment extends MOTransactionFragment implements View.OnClickListener
{
    /**
     * Host activity that receives the outcome; onAttach throws ClassCastException for a host that
     * does not implement the listener.
     */
    private MOPaymentStateListener mCallback;

    private MOWithdrawTransaction transaction;

    private String providerType;

    private TextView currencyView;
    private EditText amountView;

    /**
     * Request code of the bank-account information screen; onActivityResult routes its OK result
     * to the iDEAL flow.
     */
    private static final int PRE_BANK_ACCOUNT_REQUEST_CODE = 10;
    /**
     * Set from the settings reply when an account number is present; once true it stays true for
     * this fragment instance.
     */
    private boolean bankKnown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.withdraw_fragment, container, false);

        currencyView = (TextView) view.findViewById(R.id.euro);
        amountView = (EditText) view.findViewById(R.id.amountView);
        view.findViewById(R.id.okButton).setOnClickListener(this);
        currencyView.setText(PriceUtils.getCurrencySymbol(getCurrencyCode()));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            providerType = getArguments().getString(PaymentProvider.class.getSimpleName());
            MOOrder order = (MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName());
            setOrder(order);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reuses the transaction if this fragment instance already has one; this first settings
        // fetch only checks the bank account and does not withdraw.
        if(transaction == null)
        transaction = (MOWithdrawTransaction) MyOrder.getInstance().newTransactionForOption(providerType);
        getAccountSettings(false);
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof MOPaymentStateListener)
            mCallback = (MOPaymentStateListener) activity;
        else
            throw new ClassCastException(activity.toString()
                    + " must implement MOPaymentStateListener");
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.okButton) {
            if (validateWithdrawDetail()) {
                // Settings are fetched again before withdrawing, so the bank-account check uses
                // fresh data on every click.
                getAccountSettings(true);
            }
        }
    }

    @Override
    protected void startPayment()
    {
    }

    private void startWithdrawProcess() {
        // Covers arriving here without a known account by sending the user to the information
        // screen instead of withdrawing.
        if (!bankKnown) {
            startInfoActivity(PRE_BANK_ACCOUNT_REQUEST_CODE);
        } else {
            MOPrice price = transaction.getPrice();
            // When the transaction has no price, a zero price in the primary wallet's currency is
            // built, and the next line overwrites its amount from the field.
            if (price == null)
                price = new MOPrice(0.0, MyOrder.getInstance().getPrimaryWallet().getCurrency());
            // The amount field text is parsed by MyOrderUtils.getLocaleAmount and replaces any
            // amount the price already held.
            price.setAmount(MyOrderUtils.getLocaleAmount(amountView.getText().toString()));
            transaction.setPrice(price);
            performTransaction(transaction, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    dismissProgressDialog();
                    // Only an MOVerify reply counts as success; any other reply just closes the
                    // progress dialog.
                    if (response instanceof MOVerify) {
                        mCallback.onPaymentSuccess(
                                transaction.getInfo(),
                                null,
                                getResources().getString(R.string.withdrawwalletcompleted));
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.withdraw);
    }

    private boolean validateWithdrawDetail() {
        // Only emptiness is checked here; parsing the amount is left to
        // MyOrderUtils.getLocaleAmount in startWithdrawProcess.
        boolean isValid = true;
        if (TextUtils.isEmpty(amountView.getText())) {
            showError(getString(R.string.amountrequired));
            isValid = false;
        }
        return isValid;
    }

    private void getAccountSettings(final boolean startWithdraw) {
        showProgressDialog();
        transaction.getAccountSettings(new Response.Listener<MOWalletSetting>() {
            @Override
            public void onResponse(MOWalletSetting response) {
                dismissProgressDialog();
                if(getActivity() != null) {
                    Bundle errorArgs = new Bundle();
                    if (!TextUtils.isEmpty(response.getErrorMessage())) {
                        errorArgs.putString("ERROR", response.getErrorMessage());
                    }
                    // An empty account number means no bank account is known, so the information
                    // screen opens whether or not a withdrawal was requested.
                    if (TextUtils.isEmpty(response.getAccountNumber())) {
                        startInfoActivity(PRE_BANK_ACCOUNT_REQUEST_CODE);
                    } else {
                        bankKnown = true;
                        if(startWithdraw)
                            startWithdrawProcess();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dismissProgressDialog();
                if (getActivity() != null) {
                    showError(error.getMessage());
                    // A failed settings request shows the error and leaves the screen through the
                    // activity's back handling.
                    getActivity().onBackPressed();
                }
            }
        }, getActivity());
    }

    private void startInfoActivity(int requestCode) {
        startActivityForResult(new Intent(getActivity(), MOInformationActivity.class)
                .putExtra("EXTRA_TITLE_TEXT", getString(R.string.refundwalletprebankaccounttitle))
                .putExtra("EXTRA_DETAIL_TEXT", getString(R.string.refundwalletprebankaccountdetail))
                .putExtra("EXTRA_IMAGE_RESOURCE", R.drawable.img_chargeback), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result for any request code reports the whole withdrawal as cancelled.
        if (resultCode == Activity.RESULT_CANCELED) {
            mCallback.onPaymentCancelled(transaction.getInfo(), null);
        } else {
            switch (requestCode) {
                case PRE_BANK_ACCOUNT_REQUEST_CODE:
                    // The iDEAL flow is started from the host activity without a request code, so
                    // its outcome does not come back here.
                    getActivity().startActivity(new Intent(getActivity(), AutoIDealFlowActivity.class));
                    break;
                default:
                    // Any other OK result triggers a fresh settings check without withdrawing.
                    getAccountSettings(false);
                    break;
            }
        }
    }

}
