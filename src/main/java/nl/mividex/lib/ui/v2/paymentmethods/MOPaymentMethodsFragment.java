/*
 * Main payment-methods menu. setupTable lists each order-capable provider sorted by priority, then
 * a default-payment-method entry that shows whether that feature is on. onResume builds the list
 * at once and, for a logged-in user, builds it again after the wallets refresh so the balance is
 * current. Taps are dispatched by each cell's custom action. iDEAL fetches issuers and opens the
 * issuer list. The wallet entry opens the wallet screen or starts wallet migration. The default
 * entry opens MODefaultPaymentMethodFragment. All navigation goes through the host's
 * OnPaymentMethodInteractionListener, which onAttach requires.
 */
package nl.mividex.lib.ui.v2.paymentmethods;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.ideal.MOIdealTransaction;
import nl.mividex.lib.storage.MOStorage;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.MOPaymentMethodsAdapter;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodCell;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodHeader;
import nl.mividex.lib.ui.v2.wallet.MOWalletMigrationActivity;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOPaymentMethodsFragment extends MyOrderFragment implements MOPaymentMethodsAdapter.MOPaymentMethodsClickListener {

    /**
     * Action codes set on cells in setupTable and switched on in onItemClick.
     */
    private static final int IDEAL_ACTION = 0;

    private static final int WALLET_ACTION = 1;
    private static final int DEFAULT_PAYMENT_ACTION = 2;

    private RecyclerView mRecyclerView;
    private OnPaymentMethodInteractionListener mListener;

    public MOPaymentMethodsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MOPaymentMethodsFragment.
     */
    public static MOPaymentMethodsFragment newInstance() {
        MOPaymentMethodsFragment fragment = new MOPaymentMethodsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mopayment_methods, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.paymentmenutitle)); // Set the title

        // Update all payment methods
        setupTable();

        // The table is redrawn on the wallet response only while the fragment is still attached,
        // since mListener is non-null only between onAttach and onDetach. A failed refresh leaves
        // the first table in place.
        if (MyOrder.getInstance().isValidLogin()) {
            MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
                @Override
                public void onResponse(MOWalletsResponse response) {
                    if (mListener != null) {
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
     * Setup the table with payment methods
     */
    private void setupTable() {
        // Get all configured payment providers.
        List<PaymentProvider> providers = new ArrayList<PaymentProvider>();
        // Filter out the providers which can process orders
        for (PaymentProvider p : MyOrder.getInstance().getConfiguredPaymentProviders()) {
            // Keeps only providers that can process orders.
            if (p.isAllowOrderOperation()) {
                providers.add(p);
            }
        }


        // Sort providers by priority
        Collections.sort(providers, new Comparator<PaymentProvider>() {
            @Override
            public int compare(PaymentProvider lhs, PaymentProvider rhs) {
                // Sorts by ascending priority, so priority 1 is listed before priority 3.
                return lhs.getPriority() - rhs.getPriority();
            }
        });


        // A new list and a new adapter are made on every call, so redrawing replaces the whole
        // table.
        final List<Object> items = new ArrayList<>();

        // Add a title
        items.add(new MOPaymentMethodHeader(getString(R.string.paymentmymethods)));


        // Add all providers
        for (PaymentProvider p : providers) {

            boolean showDisclosure = false;
            // iDEAL and wallet open another screen, so only they show a disclosure indicator.
            if (p.getType().equals(PaymentProviderType.IDEAL.getType()) || p.getType().equals(PaymentProviderType.WALLET.getType())) {
                showDisclosure = true;
            }
            MOPaymentMethodCell cell = new MOPaymentMethodCell(p.getDisplayName(), showDisclosure);
            if (p.getType().equals(PaymentProviderType.IDEAL.getType())) {
                cell.setImageResource(R.drawable.mo_ideal_logo);
                cell.setCustomAction(IDEAL_ACTION);

                // Shows the bank the user last picked on the issuer screen.
                if (MyOrder.getInstance().getCredentialStorage().get("lastSelectedBankName") != null) {
                    cell.setExtraText(MyOrder.getInstance().getCredentialStorage().get("lastSelectedBankName"));
                }


            } else if (p.getType().equals(PaymentProviderType.WALLET.getType())) {
                cell.setImageResource(R.drawable.mo_wallet_logo);
                cell.setCustomAction(WALLET_ACTION);
                // Shows the primary wallet's balance in its own currency, but only when a primary
                // wallet exists.
                if (MyOrder.getInstance().getPrimaryWallet() != null)
                    cell.setExtraText(MyOrderUtils.getFormattedMoney(getContext(), MyOrder.getInstance().getPrimaryWallet().getBalance(), MyOrder.getInstance().getPrimaryWallet().getCurrency()));
            } else if (p.getType().equals(PaymentProviderType.CC.getType())) {
                cell.setImageResource(R.drawable.mo_creditcard_logo);

            } else if (p.getType().equals(PaymentProviderType.PP.getType())) {
                cell.setImageResource(R.drawable.mo_paypal_logo);

            }
            items.add(cell);
        }


        items.add(new MOPaymentMethodHeader(getString(R.string.paymentmoreoptions)));

        // Add options
        MOPaymentMethodCell paymentSelect = new MOPaymentMethodCell(getString(R.string.paymentdefaultmethod), true);

        // Obtain the stored value for use default payment method
        MOStorage storage = new MOStorage(getContext());
        // Written by MODefaultPaymentMethodFragment. Only a case-insensitive "true" shows "on"; a
        // missing value or other text shows "off".
        String enabled = storage.get("useDefaultPaymentMethod");


        paymentSelect.setExtraText(enabled != null && enabled.equalsIgnoreCase("true") ? getString(R.string.paymentdefaultmethodon) : getString(R.string.paymentdefaultmethodoff));
        paymentSelect.setCustomAction(DEFAULT_PAYMENT_ACTION);
        items.add(paymentSelect);


        MOPaymentMethodsAdapter adapter = new MOPaymentMethodsAdapter(items, this, true);
        mRecyclerView.setAdapter(adapter);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPaymentMethodInteractionListener) {
            mListener = (OnPaymentMethodInteractionListener) context;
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
        if (item instanceof MOPaymentMethodCell) {

            MOPaymentMethodCell cell = (MOPaymentMethodCell) item;

            // The cell's custom action, set in setupTable, decides what a tap does.
            switch (cell.getCustomAction()) {

                // iDEAL
                case IDEAL_ACTION:
                    // Issuers load asynchronously behind a progress dialog. On success the issuer
                    // list opens if the fragment is still attached. On error the dialog closes and
                    // the error message is shown.
                    MOIdealTransaction transaction = new MOIdealTransaction();
                    showProgressDialog();

                    transaction.getIssuers(new Response.Listener<List>() {
                        @Override
                        public void onResponse(List response) {
                            dismissProgressDialog();
                            if (mListener != null) {
                                mListener.openFragment(MOIdealIssuerSelectFragment.newInstance(response));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            showError(error.getMessage());
                        }
                    }, getContext());

                    break;


                case WALLET_ACTION:

                    // Without a primary wallet, the user is sent to wallet migration, with request
                    // code 1337 and the logging-in flag false. The result comes back in
                    // onActivityResult.
                    if (MyOrder.getInstance().getPrimaryWallet() == null) {
                        Intent intent = new Intent(getActivity(), MOWalletMigrationActivity.class);
                        intent.putExtra("EXTRA_USER_IS_LOGGING_IN", false);
                        startActivityForResult(intent, 1337);

                    } else {
                        mListener.openFragment(MOPaymentSmartWalletFragment.newInstance());
                    }
                    break;

                case DEFAULT_PAYMENT_ACTION:
                    // Opens the screen where the user turns the default payment method on or off
                    // and picks it.
                    mListener.openFragment(MODefaultPaymentMethodFragment.newInstance());
                    break;


            }


        }


    }

    @Override
    public void switchValueChangedForItem(Object item, boolean newValue) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1337 is the request code used when starting the wallet migration
        if (resultCode == Activity.RESULT_OK && requestCode == 1337) {
            showSuccess(getString(R.string.smartwalletcreatedsuccess));
            mListener.openFragment(MOPaymentSmartWalletFragment.newInstance());
        }

    }

    /**
     * Implemented by the host activity so that screens can ask it to show another fragment.
     */
    public interface OnPaymentMethodInteractionListener {
        void openFragment(MyOrderFragment fragment);

    }
}
