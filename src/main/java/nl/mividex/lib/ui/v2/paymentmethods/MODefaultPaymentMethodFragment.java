/*
 * Lets the user turn a default payment method on or off and, when it is on, pick which payment
 * provider is the default. onResume reads the stored "useDefaultPaymentMethod" flag and passes it
 * to switchValueChangedForItem. That method creates the shared row list and adapter on its first
 * call, then rebuilds every row below the switch. onItemClick changes which provider row is
 * selected and stores that provider's type under "defaultPaymentMethod", which
 * switchValueChangedForItem reads back when it builds the rows. switchValueChangedForItem uses
 * mRecyclerView, so it can only run after onCreateView.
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
import nl.mividex.lib.storage.MOStorage;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.MOPaymentMethodsAdapter;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodCell;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodFooter;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodHeader;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodSwitchCell;

public class MODefaultPaymentMethodFragment extends MyOrderFragment implements MOPaymentMethodsAdapter.MOPaymentMethodsClickListener {


    private static final int ENABLE_DEFAULT_ACTION = 0;

    private RecyclerView mRecyclerView;
    private MOPaymentMethodsFragment.OnPaymentMethodInteractionListener mListener;
    /**
     * Mixed row list: section headers, the switch cell, provider cells, plain Object spacers and a
     * footer. It is created once and then edited in place, and every change is followed by
     * notifyDataSetChanged.
     */
    private List<Object> items;
    private MOPaymentMethodsAdapter mAdapter;

    public MODefaultPaymentMethodFragment() {
        // Required empty public constructor
    }

    /**
     * The fragment takes no parameters, so the arguments bundle stays empty.
     */
    public static MODefaultPaymentMethodFragment newInstance() {
        MODefaultPaymentMethodFragment fragment = new MODefaultPaymentMethodFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_modefault_payment_method, container, false);
        // Only the layout manager is set here. The adapter is attached later by
        // switchValueChangedForItem.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.defaultpaymentmethodtitle)); // Set the title

        // The flag counts as on only for a case-insensitive "true". For example, "TRUE" gives
        // true, while a missing value or any other text gives false.
        MOStorage storage = new MOStorage(getContext());
        String enabled = storage.get("useDefaultPaymentMethod");

        // A null item is passed because this call does not come from a tapped row. On later
        // resumes the list already exists, so only the rows below the switch are rebuilt.
        switchValueChangedForItem(null, enabled != null && enabled.equalsIgnoreCase("true") ? true: false);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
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
        // Drops the reference to the activity once the fragment is detached.
        mListener = null;
    }





    /**
     * Only provider cells react to taps. Every cell is deselected first, so exactly one provider
     * stays selected. The tapped cell's custom attribute holds the provider type that was set
     * while building the rows, and that value is what gets stored.
     */
    @Override
    public void onItemClick(Object item) {

        if (item instanceof MOPaymentMethodCell) {

            for (Object presentItem : items) {
                if (presentItem instanceof MOPaymentMethodCell) {
                    ((MOPaymentMethodCell) presentItem).setSelected(false);
                }
            }

            MOPaymentMethodCell cell = (MOPaymentMethodCell) item;
            cell.setSelected(true);
            mAdapter.notifyDataSetChanged();

            MOStorage storage = new MOStorage(getContext());
            storage.put("defaultPaymentMethod",cell.getCustomAttribute() );
        }


    }


    @Override
    public void switchValueChangedForItem(Object item, boolean newValue) {
        // The header and the switch are built only on the first call, so the switch value is set
        // from newValue only then. Later calls leave the switch cell unchanged.
        if (this.items == null) {
            items = new ArrayList<>();

            // Header
            items.add(new MOPaymentMethodHeader(""));
            MOPaymentMethodSwitchCell switchCell = new MOPaymentMethodSwitchCell(getString(R.string.paymentdefaultmethod));
            switchCell.setCustomAction(ENABLE_DEFAULT_ACTION);
            switchCell.setSwitchValue(newValue);
            items.add(switchCell);
        }

        // The adapter is created only once and is reattached whenever the RecyclerView does not
        // already hold it, for example after the view has been inflated again.
        if (mAdapter == null)  {
            mAdapter = new MOPaymentMethodsAdapter(items, this, true);
        }
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }


        // Remove not needed items
        for ( int i = items.size()-1;  i > 2 ; i--) {
            // Keeps entries 0 to 2 (header, divider, switch; the adapter inserted the divider) and
            // drops the rest, so each call rebuilds the part below the switch.
            items.remove(i);
        }

        MOStorage storage = new MOStorage(getContext());
        // Stores the new flag as "true" or "false", which is the same form onResume and
        // MOPaymentMethodsFragment read back.
        storage.put("useDefaultPaymentMethod", newValue ? "true" : "false");


        // When on, the rows are a spacer, a "select" header, a spacer, and then each listed
        // provider cell followed by its own spacer.
        if (newValue) {

            items.add(new Object());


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
                    // Sorts by ascending priority, so a provider with priority 1 comes before one
                    // with priority 3.
                    return lhs.getPriority() - rhs.getPriority();
                }
            });


            items.add(new MOPaymentMethodHeader(getString(R.string.defaultpaymentmethodselect)));
            items.add(new Object());


            // Add all providers
            for (PaymentProvider p : providers) {

                // These rows are selected in place, so they show no disclosure indicator.
                boolean showDisclosure = false;


                MOPaymentMethodCell cell = new MOPaymentMethodCell(p.getDisplayName(), showDisclosure);
                // The logo is chosen by provider type. Any other type gets no image.
                if (p.getType().equals(PaymentProviderType.IDEAL.getType())) {
                    cell.setImageResource(R.drawable.mo_ideal_logo);

                    // The iDEAL row's title becomes the last bank the user picked on the issuer
                    // screen, if one is stored.
                    if (MyOrder.getInstance().getCredentialStorage().get("lastSelectedBankName") != null) {
                        cell.setTitle(MyOrder.getInstance().getCredentialStorage().get("lastSelectedBankName"));
                    }


                } else if (p.getType().equals(PaymentProviderType.WALLET.getType())) {
                    cell.setImageResource(R.drawable.mo_wallet_logo);

                } else if (p.getType().equals(PaymentProviderType.CC.getType())) {
                    cell.setImageResource(R.drawable.mo_creditcard_logo);

                } else if (p.getType().equals(PaymentProviderType.PP.getType())) {
                    cell.setImageResource(R.drawable.mo_paypal_logo);
                }
                cell.setAllowsSelection(true);
                // The provider type is kept on the cell so that onItemClick can store it.
                cell.setCustomAttribute(p.getType());



                // Update default selection based on storage
                boolean listed = !p.getType().equals(PaymentProviderType.WALLET.getType())
                        || (MyOrder.getInstance().getPrimaryWallet() != null && MyOrder.getInstance().getPrimaryWallet().getActive());
                // A provider counts as listed unless it is a wallet without an active primary
                // wallet. With no stored default, the first listed provider in priority order
                // becomes the default. For example, if the sorted providers are an inactive
                // wallet, iDEAL and credit card, iDEAL is stored and shown as selected.
                if (listed && storage.get("defaultPaymentMethod") == null) {
                    storage.put("defaultPaymentMethod", p.getType());
                }

                // The stored value may still be null when this provider is not listed.
                if (p.getType().equals(storage.get("defaultPaymentMethod"))) {
                    cell.setSelected(true);
                }

                // A wallet row appears only under the same condition that makes the wallet listed
                // above.
                if (p.getType().equals(PaymentProviderType.WALLET.getType())) {
                    if (MyOrder.getInstance().getPrimaryWallet() != null && MyOrder.getInstance().getPrimaryWallet().getActive()) {
                        items.add(cell);
                        items.add(new Object());
                    }

                } else {
                    items.add(cell);
                    items.add(new Object());
                }
            }

        } else {
            // When off, the footer text is shown and the stored default is removed. Turning the
            // switch back on therefore picks the first listed provider again.
            items.add(new Object());
            items.add(new MOPaymentMethodFooter(getString(R.string.defaultpaymentmethoddescription)));

            storage.remove("defaultPaymentMethod");
        }

        // One refresh covers all rows that were removed and added above.
        mAdapter.notifyDataSetChanged();




    }
}
