/*
 * Shows the list of payment methods that can be used to top up the wallet and opens the matching
 * transaction screen when one is tapped. Each time the fragment resumes, onResume takes the
 * configured providers, keeps those that allow wallet operations and are not the wallet itself,
 * sorts them by priority and hands a header plus one cell per provider to MOPaymentMethodsAdapter.
 * A tap comes back through onItemClick, which reads the cell's custom action and asks the host
 * activity, captured in onAttach, to open an iDEAL or card transaction fragment. The fromPayment
 * flag given to newInstance is carried along only on the iDEAL path.
 */
package nl.mividex.lib.ui.v2.paymentmethods;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.card.MOCardTransaction;
import nl.mividex.lib.paymentprovider.v2.ideal.MOIdealTransaction;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.MOPaymentMethodsAdapter;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodCell;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodHeader;
import nl.mividex.lib.ui.v2.providers.MOCardTransactionFragment;
import nl.mividex.lib.ui.v2.providers.MOIdealTransactionFragment;

public class MOPaymentWalletTopUpFragment extends MyOrderFragment implements MOPaymentMethodsAdapter.MOPaymentMethodsClickListener {

    /**
     * The host activity, set in onAttach and cleared in onDetach; the click handlers check it for
     * null, so taps after detach do nothing.
     */
    private MOPaymentMethodsFragment.OnPaymentMethodInteractionListener mListener;

    /**
     * Stored on each cell through setCustomAction in onResume and matched again in the switch of
     * onItemClick, so the values only need to stay distinct.
     */
    private final static int IDEAL_ACTION = 0;
    private final static int CHARGECARD_ACTION = 1;

    private RecyclerView mRecyclerView;

    /**
     * The flag is kept in the arguments so it survives fragment re-creation and is read back when
     * an iDEAL cell is tapped.
     */
    public static MOPaymentWalletTopUpFragment newInstance(boolean fromPayment) {
        MOPaymentWalletTopUpFragment fragment = new MOPaymentWalletTopUpFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromPayment", fromPayment);
        fragment.setArguments(args);
        return fragment;
    }

    public MOPaymentWalletTopUpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mopayment_wallet_top_up, container, false);

        // Only the layout manager is set here; the adapter is attached in onResume, so the list
        // stays empty until the fragment resumes.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.walletcharge));

        // The whole list is rebuilt on every resume, so provider changes made on another screen
        // show up after returning here.
        List<PaymentProvider> providers = new ArrayList<PaymentProvider>();

        for (PaymentProvider provider: MyOrder.getInstance().getConfiguredPaymentProviders()) {
            if (provider.isAllowWalletOperation() && !provider.getType().equals(PaymentProviderType.WALLET.getType())) {
                providers.add(provider);
            }
        }

        // Sorts by ascending priority: priorities 2 and 5 give 2 - 5 = -3, so the provider with
        // priority 2 is listed first.
        Collections.sort(providers, new Comparator<PaymentProvider>() {
            @Override
            public int compare(PaymentProvider lhs, PaymentProvider rhs) {
                return lhs.getPriority() - rhs.getPriority();
            }
        });

        List<Object> items = new ArrayList<Object>();

        items.add(new MOPaymentMethodHeader(getString(R.string.paymentmenumethod)));

        for (PaymentProvider provider: providers) {
            MOPaymentMethodCell paymentProvider = new MOPaymentMethodCell(provider.getDisplayName(), true);

            // Only iDEAL and card providers get an image and a custom action here; other types are
            // shown with neither.
            if (provider.getType().equals(PaymentProviderType.IDEAL.getType())) {
                paymentProvider.setImageResource(R.drawable.mo_ideal_logo);
                paymentProvider.setCustomAction(IDEAL_ACTION);
            } else if (provider.getType().equals(PaymentProviderType.CARD.getType())) {
                paymentProvider.setImageResource(R.drawable.ic_payment_actiecode);
                paymentProvider.setCustomAction(CHARGECARD_ACTION);
            }

            items.add(paymentProvider);
        }

        // Passing true makes the adapter insert divider objects into this same list; the header
        // added above keeps the list non-empty, which the adapter's constructor needs.
        MOPaymentMethodsAdapter adapter = new MOPaymentMethodsAdapter(items, MOPaymentWalletTopUpFragment.this, true);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with this
        // RuntimeException.
        if (context instanceof MOPaymentMethodsFragment.OnPaymentMethodInteractionListener) {
            mListener = (MOPaymentMethodsFragment.OnPaymentMethodInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MOPaymentMethodsFragment.OnPaymentMethodInteractionListener");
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
            MOPaymentMethodCell paymentProvider = (MOPaymentMethodCell) item;

            switch (paymentProvider.getCustomAction()) {

                case IDEAL_ACTION: {
                    if (mListener != null) {
                        MOIdealTransaction trans = new MOIdealTransaction();

                        Bundle arg = new Bundle();
                        // A fresh transaction object is created only to read the provider's
                        // display name and type; the type is stored under the key
                        // "PaymentProvider", the simple name of that class.
                        arg.putString("screenTitle", trans.getInfo().getDisplayName());
                        arg.putString(PaymentProvider.class.getSimpleName(), trans.getInfo().getType());

                        // Relies on the fragment having been created through newInstance, which
                        // sets the arguments this line reads.
                        arg.putBoolean("fromPayment", getArguments().getBoolean("fromPayment"));

                        MOIdealTransactionFragment frg = new MOIdealTransactionFragment();
                        frg.setArguments(arg);

                        mListener.openFragment(frg);
                    }
                }
                break;

                case CHARGECARD_ACTION: {
                    if (mListener != null) {
                        // The card path passes only the title and the provider type in its
                        // arguments.
                        MOCardTransaction trans = new MOCardTransaction();

                        Bundle arg = new Bundle();
                        arg.putString("screenTitle", trans.getInfo().getDisplayName());
                        arg.putString(PaymentProvider.class.getSimpleName(), trans.getInfo().getType());

                        MOCardTransactionFragment frg = new MOCardTransactionFragment();
                        frg.setArguments(arg);

                        mListener.openFragment(frg);
                    }
                }
                break;

                default:

                    break;
            }
        }
    }

    /**
     * The list built in onResume has no switch rows, so there is nothing to handle here.
     */
    @Override
    public void switchValueChangedForItem(Object item, boolean value) {}
}
