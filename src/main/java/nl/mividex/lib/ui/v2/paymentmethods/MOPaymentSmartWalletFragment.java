/*
 * Shows the smart wallet menu: a balance row, then action rows for top-up, auto-charge (only when
 * account settings report it on), refund and a yearly limit increase. onCreate starts getWallets,
 * which refreshes the wallets behind a progress dialog and derives kycUpgrades from the primary
 * wallet. onResume builds the list at once from MyOrder's cached state, then, when logged in,
 * fetches account settings and refreshes the wallets, rebuilding the list on each response while
 * still attached. A tap is dispatched on the cell's custom action code, either opening a fragment
 * through the host activity or starting the limit activity. That activity's result shows a message
 * chosen from kycUpgrades and triggers another wallet refresh.
 */
package nl.mividex.lib.ui.v2.paymentmethods;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOKYCLevel;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.model.MOWalletSetting;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.paymentprovider.v2.auto.MOAutoRechargeTransaction;
import nl.mividex.lib.paymentprovider.v2.ideal.MOIdealTransaction;
import nl.mividex.lib.paymentprovider.v2.withdraw.MOWithdrawTransaction;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.options.MOAutoRechargeTransactionFragment;
import nl.mividex.lib.ui.v2.options.MOWithdrawTransactionFragment;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.MOPaymentMethodsAdapter;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodCell;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodHeader;
import nl.mividex.lib.ui.v2.wallet.MOWalletLimitActivity;
import nl.mividex.lib.utils.MyOrderUtils;

/**
 * Use the {@link MOPaymentSmartWalletFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MOPaymentSmartWalletFragment extends MyOrderFragment implements MOPaymentMethodsAdapter.MOPaymentMethodsClickListener {

    /**
     * Action codes are stored on cells with setCustomAction and read back by the switch in
     * onItemClick, so each must stay distinct; a cell whose code matches no case does nothing when
     * tapped.
     */
    private static final int CHARGE_ACTION = 0;
    private static final int LINK_ACTION = 1;
    private static final int REFUND_ACTION = 2;
    private static final int YEARLY_ACTION = 3;


    private static final boolean ENABLE_NEW_MANDATES = false;

    private RecyclerView mRecyclerView;

    /**
     * Host activity, set in onAttach and cleared in onDetach; the network callbacks in onResume
     * test it so they do not rebuild the list after the fragment has detached.
     */
    private MOPaymentMethodsFragment.OnPaymentMethodInteractionListener mListener;
    /**
     * Last account settings received in onResume; while it is null, for example before the first
     * response, the auto-charge row is left out.
     */
    private MOWalletSetting walletSetting;
    /**
     * Request code for the limit activity, matched again in onActivityResult.
     */
    private static final int REQUEST_TO_INCREASE_LIMIT = 1000;
    /**
     * Filled by getWallets from the primary wallet; null when there is no primary wallet or no
     * response yet. onActivityResult chooses its message by the size of this list.
     */
    private List<MOKYCLevel> kycUpgrades;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return a new instance of fragment MOPaymentSmartWalletFragment.
     */
    public static MOPaymentSmartWalletFragment newInstance() {
        // The arguments Bundle is empty, but attaching it still makes getArguments return
        // non-null.
        MOPaymentSmartWalletFragment fragment = new MOPaymentSmartWalletFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MOPaymentSmartWalletFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wallet refresh starts before any view exists; its response handler checks getView
        // before calling setupTable, which needs mRecyclerView.
        getWallets();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mopayment_smart_wallet, container, false);

        // mRecyclerView must be assigned here, because setupTable dereferences it and is called
        // from onResume and from the network callbacks.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);


        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.paymentmenusmartwallet));
        // Fills the screen at once from cached data; the two requests below rebuild it when their
        // responses arrive.
        setupTable();
        if(MyOrder.getInstance().isValidLogin()) {

            // Account settings are requested through a new iDEAL transaction object; the response
            // is kept in walletSetting so setupTable can decide on the auto-charge row.
            MOTransaction transaction = new MOIdealTransaction();
            transaction.getAccountSettings(new Response.Listener<MOWalletSetting>() {
                @Override
                public void onResponse(MOWalletSetting response) {
                    // The response is discarded if the fragment has detached, so walletSetting is
                    // updated only while a host is attached.
                    if(mListener != null) {
                        walletSetting = response;
                        setupTable();
                    }
                }
            }, new Response.ErrorListener() {
                // Failures are ignored; the list keeps its earlier content.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, getContext());
            // The response object is not read; setupTable reads the primary wallet from MyOrder
            // again when it rebuilds.
            MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
                @Override
                public void onResponse(MOWalletsResponse response) {
                    if(mListener != null) {
                        setupTable();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }, getContext());
        }
    }
    /**
     * Builds the whole list from scratch and sets a new adapter on each call. The order is:
     * header, balance, header, top-up, optional auto-charge, refund, untitled header, limit.
     */
    private void setupTable() {

        List<Object> items = new ArrayList<>();

        //Wallet balance
        items.add(new MOPaymentMethodHeader(getString(R.string.paymentmenusmartwallet)));
        MOPaymentMethodCell cell = new MOPaymentMethodCell(getString(R.string.walletbalance),false );
        // With no primary wallet, the balance cell gets no extra text; otherwise it shows the
        // balance formatted with the wallet's own currency.
        if(MyOrder.getInstance().getPrimaryWallet() != null) {
            cell.setExtraText(MyOrderUtils.getFormattedMoney(getContext(),
                    MyOrder.getInstance().getPrimaryWallet().getBalance(),
                    MyOrder.getInstance().getPrimaryWallet().getCurrency()));
        }



        items.add(cell);

        items.add(new MOPaymentMethodHeader(getString(R.string.paymentmoreoptions)));

        MOPaymentMethodCell topupCell = new MOPaymentMethodCell(getString(R.string.walletcharge),true );
        topupCell.setCustomAction(CHARGE_ACTION);
        topupCell.setImageResource(R.drawable.ic_wallet_charge);

        items.add(topupCell);


        // The auto-charge row appears only when settings have loaded and report auto-charge
        // enabled; a null setting or a false flag both leave it out.
        if(walletSetting != null && walletSetting.isAutoCharge()) {
            MOPaymentMethodCell connectCell = new MOPaymentMethodCell(getString(R.string.walletautocharge),true );
            connectCell.setCustomAction(LINK_ACTION);
            if(walletSetting != null){
                connectCell.setExtraText(walletSetting.isAutoCharge() ?getString(R.string.paymentdefaultmethodon):getString(R.string.paymentdefaultmethodoff));
            }

            connectCell.setImageResource(R.drawable.ic_wallet_chain);
            items.add(connectCell);
        }
        //Refund
        MOPaymentMethodCell refundCell = new MOPaymentMethodCell(getString(R.string.walletrefund),true );
        refundCell.setCustomAction(REFUND_ACTION);
        refundCell.setImageResource(R.drawable.ic_wallet_refund);

        items.add(refundCell);


        // A header with an empty title separates the limit row from the other actions.
        items.add(new MOPaymentMethodHeader(""));
        //Yearly limit
        MOPaymentMethodCell limitCell = new MOPaymentMethodCell(getString(R.string.mysmartwalletincreaselimit),true );
        limitCell.setCustomAction(YEARLY_ACTION);

        items.add(limitCell);


        // Passing this as the listener routes taps to onItemClick and switch changes to
        // switchValueChangedForItem.
        MOPaymentMethodsAdapter adapter = new MOPaymentMethodsAdapter(items, this, true);
        mRecyclerView.setAdapter(adapter);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface fails here with a RuntimeException, at attach time
        // rather than at the first tap.
        if (context instanceof MOPaymentMethodsFragment.OnPaymentMethodInteractionListener) {
            mListener = (MOPaymentMethodsFragment.OnPaymentMethodInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(Object item) {
        // Header items are ignored; only cells carry an action code.
        if (item instanceof MOPaymentMethodCell) {

            MOPaymentMethodCell method = (MOPaymentMethodCell) item;
            switch (method.getCustomAction()) {
                case CHARGE_ACTION:{
                    if (mListener != null) {
                        // Opens the top-up screen with false as its only argument.
                        mListener.openFragment(MOPaymentWalletTopUpFragment.newInstance(false));
                    }
                    break;
                }
                case  LINK_ACTION: {
                    if (mListener != null) {
                        // The arguments hold the screen title and provider type from a fresh
                        // MOAutoRechargeTransaction, and FragmentClass set to the simple class
                        // name of the transaction MyOrder creates for that type plus "Fragment".
                        // For a transaction class named X, this gives "XFragment".
                        MOAutoRechargeTransactionFragment frag = new MOAutoRechargeTransactionFragment();
                        MOAutoRechargeTransaction transaction = new MOAutoRechargeTransaction();

                        Bundle arg = new Bundle();
                        arg.putString("screenTitle", transaction.getInfo().getDisplayName());
                        arg.putString(PaymentProvider.class.getSimpleName(), transaction.getInfo().getType());

                        String className = MyOrder.getInstance().newTransactionForOption(transaction.getInfo().getType()).getClass().getSimpleName() + "Fragment";
                        arg.putString("FragmentClass", className);
                        frag.setArguments(arg);
                        mListener.openFragment(frag);
                    }
                    break;
                }
                case  REFUND_ACTION: {

                    if (mListener != null) {
                        // Same argument pattern as the auto-charge case, built from a fresh
                        // MOWithdrawTransaction.
                        MOWithdrawTransactionFragment frag = new MOWithdrawTransactionFragment();
                        MOWithdrawTransaction transaction = new MOWithdrawTransaction();

                        Bundle arg = new Bundle();
                        arg.putString("screenTitle", transaction.getInfo().getDisplayName());
                        arg.putString(PaymentProvider.class.getSimpleName(), transaction.getInfo().getType());

                        String className = MyOrder.getInstance().newTransactionForOption(transaction.getInfo().getType()).getClass().getSimpleName() + "Fragment";
                        arg.putString("FragmentClass", className);
                        frag.setArguments(arg);
                        mListener.openFragment(frag);
                    }
                    break;
                }
                case  YEARLY_ACTION: {
                    // Unlike the other cases, this does not depend on mListener; the result comes
                    // back to onActivityResult under REQUEST_TO_INCREASE_LIMIT.
                    startActivityForResult(new Intent(getActivity(),MOWalletLimitActivity.class),REQUEST_TO_INCREASE_LIMIT);
                    break;
                }
            }

        }
    }

    @Override
    public void switchValueChangedForItem(Object item, boolean newValue) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early when detached, because the message calls below need a context.
        if(getActivity() == null){
            return;
        }
        // A cancelled or failed limit activity produces no message and no refresh.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TO_INCREASE_LIMIT:{
                    // With exactly one pending KYC upgrade, the request is reported as submitted
                    // (warning); with null, zero, or two or more upgrades, it is reported as
                    // raised (success). The wallets are then refreshed so the balance and
                    // kycUpgrades are current.
                    if(kycUpgrades != null && kycUpgrades.size() ==1) {
                        showWarning(getString(R.string.smartwalletlimitincreasesubmitted));
                    }else{
                        showSuccess(getString(R.string.smartwalletupdatelimitraised));
                    }
                    getWallets();
                    break;
                }
            }
        }
    }
    private void getWallets() {
        if (MyOrder.getInstance().isValidLogin()) {
            // The progress dialog is dismissed in both callbacks before any early return, so it
            // never stays open.
            showProgressDialog();


            MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
                @Override
                public void onResponse(MOWalletsResponse response) {
                    dismissProgressDialog();
                    // If the response arrives when there is no activity or view, the list is not
                    // built.
                    if (getActivity() == null || getView() == null){
                        return;
                    }

                    MOWallet wallet = MyOrder.getInstance().getPrimaryWallet();

                    // The upgrade list depends on both the primary wallet and MyOrder's KYC
                    // levels; without a primary wallet it is null.
                    kycUpgrades =wallet != null ?wallet.getKycLevelUpgrades(MyOrder.getInstance().getKYCLevels()):null;
                    setupTable();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    if (getActivity() == null){
                        return;
                    }
                    // Shows the Volley error's message text as the error.
                    showError(error.getMessage());
                }
            }, getActivity());
        }
    }

}
