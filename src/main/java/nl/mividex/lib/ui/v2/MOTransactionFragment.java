/*
 * Base fragment for payment screens that sends a transaction to the server and reports failures to
 * the host activity through MOPaymentStateListener. onAttach binds that callback and, from the
 * primary wallet, records whether any KYC upgrade levels remain; that flag decides whether a day,
 * month or year limit error opens the wallet-limit screen or goes straight to onPaymentFailed.
 * confirmTransaction and performTransaction both check the network, show the shared progress
 * dialog and hand the request to MOTransaction. Success goes only to the caller's listener, so
 * nothing here dismisses the dialog on success. The listener field stores an external order id on
 * the current order and then calls startPayment, which subclasses fill in.
 */
package nl.mividex.lib.ui.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOErrorResponse;
import nl.mividex.lib.listeners.StartPaymentTransactionListener;
import nl.mividex.lib.model.MOKYCLevel;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.ui.v2.wallet.MOWalletLimitActivity;

/**
 * This class handles Transaction.
 */

public class MOTransactionFragment extends MyOrderFragment {

    /**
     * Bound from the host activity in onAttach, or replaced through setCallback; every error path
     * below reports to it, so it must be set before a request fails.
     */
    protected MOPaymentStateListener mCallback;
    /**
     * Set to true only when a primary wallet exists at attach time and has no KYC upgrade levels
     * left. It stays false when there is no primary wallet, so limit errors then open the
     * wallet-limit screen.
     */
    private boolean maxKYCReached=false;
    /**
     * Request code base; the next two codes count up from it.
     */
    protected static final int VERIFICATION_REQUEST_CODE = 21010;
    protected static final int CONFIRM_MANDATE_REQUEST_CODE = VERIFICATION_REQUEST_CODE + 1;
    /**
     * Each code is one above the previous, giving 21010, 21011 and 21012.
     */
    protected static final int CONFIRM_MINITIX_REQUEST_CODE = CONFIRM_MANDATE_REQUEST_CODE + 1;

    /**
     * KYC levels the primary wallet can still move up to; stays null when there was no primary
     * wallet at attach time.
     */
    protected List<MOKYCLevel> mKycUpgradeLevel;



    /**
     * This method must be overridden by all the Transaction Fragments for starting transaction
     */
    protected void startPayment() {
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (MOPaymentStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MOPaymentStateListener");
        }

        // The wallet is read only once, here, so the limit flag does not change until the fragment
        // is attached again.
        MOWallet primaryWallet = MyOrder.getInstance().getPrimaryWallet();
        if (primaryWallet != null) {
            mKycUpgradeLevel = primaryWallet.getKycLevelUpgrades(MyOrder.getInstance().getKYCLevels());
            // An empty upgrade list means the wallet is already at its highest level.
            if(mKycUpgradeLevel.size()==0){
               maxKYCReached=true;
            }

        }
    }

    /**
     * This method is used to confirm payment on already placed order
     */
    public void confirmTransaction(final MOTransaction transaction, Response.Listener responseListener) {
        // When offline, only the message is shown: no dialog and no request, so neither listener
        // is ever called.
        if (!isNetworkAvailable()) {
            showError(MyOrder.getInstance().getMoApiConnection().getInternetNotAvailableMessage());
        } else {
            showProgressDialog();
            transaction.confirm(responseListener,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The dialog is closed first, so the limit screen or the failure
                            // callback is not hidden behind it.
                            dismissProgressDialog();
                            // When upgrades remain and the error type is "monthlimitreachederror"
                            // (matched without regard to case), the user gets the message plus an
                            // Intent for MOWalletLimitActivity and onPaymentFailed is not called.
                            // When no upgrades remain, the same error falls to the else branch
                            // below.
                            if(!maxKYCReached){
                            if (error instanceof MOErrorResponse  &&
                                    ("DayLimitReachedError".equalsIgnoreCase(((MOErrorResponse) error).getType())
                                            || "YearLimitReachedError".equalsIgnoreCase(((MOErrorResponse) error).getType())
                                            || "MonthLimitReachedError".equalsIgnoreCase(((MOErrorResponse) error).getType()))) {
                                showError(error.getMessage(), new Intent(getActivityContext(), MOWalletLimitActivity.class));
                            } else {
                                // The bundle carries "type" only for MOErrorResponse; other Volley
                                // errors give an empty bundle.
                                Bundle bundle = new Bundle();
                                if (error instanceof MOErrorResponse) {
                                    bundle.putString("type", ((MOErrorResponse) error).getType());
                                }
                                mCallback.onPaymentFailed(transaction.getInfo(), error.getMessage(), bundle);
                            }
                        }else {
                                // Once the wallet is at its highest KYC level, limit errors are
                                // reported as plain failures, because there is no upgrade left to
                                // offer.
                                Bundle bundle = new Bundle();
                                if (error instanceof MOErrorResponse) {
                                    bundle.putString("type", ((MOErrorResponse) error).getType());
                                }
                                mCallback.onPaymentFailed(transaction.getInfo(), error.getMessage(), bundle);
                            }

                        }
                    }, getActivityContext());
        }
    }

    /**
     * This method is used to perform payment. If an order is set on this fragment, it will perform payment on that order,
     * otherwise it will fill the wallet.
     */
    public void performTransaction(final MOTransaction transaction, Response.Listener responseListener) {
        if (!isNetworkAvailable()) {
            showError(MyOrder.getInstance().getMoApiConnection().getInternetNotAvailableMessage());
        } else {
            showProgressDialog();
            // With an order set, the order is placed and paid; without one, the transaction fills
            // the wallet.
            if (getOrder() != null) {
                transaction.placeOrder(getOrder(), responseListener,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissProgressDialog();
                                // Errors from placing an order never open the wallet-limit screen,
                                // whatever their type.
                                Bundle bundle = new Bundle();
                                if (error instanceof MOErrorResponse) {
                                    bundle.putString("type", ((MOErrorResponse) error).getType());
                                }
                                mCallback.onPaymentFailed(transaction.getInfo(), error.getMessage(), bundle);
                            }
                        }, getActivityContext());
            } else {
                transaction.fillWallet(responseListener,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissProgressDialog();
                                // This uses the same limit check as confirmTransaction, written as
                                // one condition: the limit screen is shown only when upgrades
                                // remain and the type is one of the three limit errors.
                                if (!maxKYCReached && error instanceof MOErrorResponse &&
                                        ("DayLimitReachedError".equalsIgnoreCase(((MOErrorResponse) error).getType())
                                                || "YearLimitReachedError".equalsIgnoreCase(((MOErrorResponse) error).getType())
                                                || "MonthLimitReachedError".equalsIgnoreCase(((MOErrorResponse) error).getType()))) {
                                    showError(error.getMessage(), new Intent(getActivityContext(), MOWalletLimitActivity.class));
                                } else {
                                    Bundle bundle = new Bundle();
                                    if (error instanceof MOErrorResponse) {
                                        bundle.putString("type", ((MOErrorResponse) error).getType());
                                    }
                                    mCallback.onPaymentFailed(transaction.getInfo(), error.getMessage(), bundle);
                                }
                            }
                        }, getActivityContext());
            }
        }
    }

    /**
     * This callback is used to communicate with Caller activity.
     */
    public MOPaymentStateListener getCallback() {
        return mCallback;
    }

    /**
     * This callback is used to communicate with Caller activity.
     */
    public void setCallback(MOPaymentStateListener mCallback) {
        // Replaces the callback bound in onAttach; a later onAttach overwrites this value again.
        this.mCallback = mCallback;
    }

    /**
     * Handed to whatever starts the payment. It does nothing unless an order is set and the number
     * is non-empty. The external id is stored before startPayment, so the subclass sees it.
     */
    protected StartPaymentTransactionListener listener = new StartPaymentTransactionListener() {
        @Override
        public void startTransaction(String orderNumber) {
            if (getOrder() != null && !TextUtils.isEmpty(orderNumber)) {
                getOrder().setExternalOrderId(orderNumber);
                startPayment();
            }
        }
    };


}
