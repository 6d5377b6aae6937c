/*
 * Shows the iDEAL issuers (banks) passed to newInstance as a selectable list and marks the one
 * whose id matches the stored "lastSelectedBank". onResume rebuilds the rows each time from the
 * issuers field, and it relies on mRecyclerView being set in onCreateView. Tapping a bank saves
 * its id, name and image URL to credential storage and then goes back. The other payment screens
 * read the saved name to show the chosen bank.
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
import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOIdealIssuer;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.MOPaymentMethodsAdapter;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOIdealIssuerCell;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodHeader;

public class MOIdealIssuerSelectFragment extends MyOrderFragment implements MOPaymentMethodsAdapter.MOPaymentMethodsClickListener {


    private RecyclerView mRecyclerView;
    /**
     * A raw list, and only its MOIdealIssuer entries become rows. Any other entries are skipped.
     */
    private List issuers;

    public MOIdealIssuerSelectFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MOIdealIssuerSelectFragment.
     */
    public static MOIdealIssuerSelectFragment newInstance(List issuers) {
        // This takes an empty arguments bundle; the issuers travel only through setIssuers.
        MOIdealIssuerSelectFragment fragment = new MOIdealIssuerSelectFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        // The issuers are kept only in a field, not in the arguments, and onResume lists none
        // when they are missing. They must therefore be set before the fragment resumes.
        fragment.setIssuers(issuers);
        return fragment;
    }


    /**
     * Only stores the list. The rows change on the next onResume, not immediately.
     */
    public void setIssuers(List issuers) {
        this.issuers = issuers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_moideal_issuer_select, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(getString(R.string.idealchoosebanktitle)); // Set the title


        // The rows are built fresh on each resume: a header, a spacer, one cell per issuer and a
        // trailing spacer.
        final List<Object> items = new ArrayList<>();

        // Header
        // Add a title
        items.add(new MOPaymentMethodHeader(getString(R.string.idealchoosebank)));
        items.add(new Object());

        // With no issuers set, the loop runs over an empty list, so only the header and spacers
        // appear.
        for (Object i : this.issuers != null ? this.issuers : new ArrayList<Object>()) {
            if (i instanceof MOIdealIssuer) {
                MOIdealIssuer issuer = (MOIdealIssuer) i;
                MOIdealIssuerCell cell = new MOIdealIssuerCell(issuer);
                // The stored id is looked up only when credential storage exists. A cell is
                // pre-selected only when its issuer id equals the stored id, so at most matching
                // issuers are marked.
                if (MyOrder.getInstance().getCredentialStorage()!= null && MyOrder.getInstance().getCredentialStorage().get("lastSelectedBank") != null) {
                    if (MyOrder.getInstance().getCredentialStorage().get("lastSelectedBank").equals(issuer.getId())) {
                        cell.setSelected(true);
                    }
                }
                items.add(cell);
            }
        }

        items.add(new Object()); // Add empty cell

        MOPaymentMethodsAdapter adapter = new MOPaymentMethodsAdapter(items, this, false);
        mRecyclerView.setAdapter(adapter);






    }


    /**
     * Unlike the other payment screens, attaching here does not require the host to implement a
     * listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }



    /**
     * Only issuer cells react to taps. The three saved keys are read elsewhere:
     * MOPaymentMethodsFragment and MODefaultPaymentMethodFragment show "lastSelectedBankName".
     * Going back returns to the screen that opened this list.
     */
    @Override
    public void onItemClick(Object item) {
        if (item instanceof MOIdealIssuerCell) {

            MOIdealIssuerCell cell = (MOIdealIssuerCell) item;
            try {
                if (MyOrder.getInstance().getCredentialStorage()!= null) {
                    MyOrder.getInstance().getCredentialStorage().put("lastSelectedBank", cell.getIssuer().getId());
                    MyOrder.getInstance().getCredentialStorage().put("lastSelectedBankName", cell.getIssuer().getName());
                    MyOrder.getInstance().getCredentialStorage().put("lastSelectedBankURL", cell.getIssuer().getImageURL());
                }

                // If saving or navigating throws, the exception is caught and nothing else
                // happens, so the list stays on screen.
                getActivity().onBackPressed();
            } catch (Exception e) {

            }


        }
    }

    /**
     * This list has no switch rows, so switch changes are not handled.
     */
    @Override
    public void switchValueChangedForItem(Object item, boolean newValue) {

    }
}
