/*
 * Shows a list of three policy entries (name, URL and logo) and opens the chosen one when tapped.
 * onCreateView logs the screen, rebuilds the entries and binds them to the list through
 * PolicyListAdapter. A tap puts the tapped entry into an intent and passes that intent to the host
 * activity, which swaps in the detail screen. onResume sets the screen title.
 */
package com.mividex.horica.info.policy;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.horica.R;

import java.util.ArrayList;
import java.util.List;

public class PolicyFragment extends CoreFragment {

    /**
     * The same list object is handed to the adapter, so a tapped row's position indexes the entry
     * that row shows.
     */
    final List<PolicyItem> policyItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GAHelper.logScreen(AnalyticsScreenName.PRIVACY_POLICY.getName(), getActivity());
        // Cleared first because onCreateView can run again for the same fragment; without it a
        // second view would show six rows instead of three.
        policyItems.clear();
        policyItems.add(new PolicyItem(getString(R.string.conditionsminitix),
                "http://docs.google.com/gview?embedded=true&url=https://www.shop.example/terms/Terms_and_Conditions.pdf", R.drawable.wirecard_logo));
        policyItems.add(new PolicyItem(getString(R.string.conditionsmyorder),
                "https://www.shop.example/terms", R.drawable.myorder));
        policyItems.add(new PolicyItem(getString(R.string.conditionsprivacy),
                "https://www.shop.example/privacy_policy", R.drawable.myorder));
        View v = inflater.inflate(R.layout.policy_fragment, container, false);
        PolicyListAdapter policyAdapter = new PolicyListAdapter(getActivity(), policyItems);
        ListView policyList = (ListView) v.findViewById(R.id.policy_list);
        policyList.setAdapter(policyAdapter);
        policyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // The new-task flag is set on the intent, which goes to the host activity's
                // changeFragment rather than to startActivity here.
                final Intent intent = new Intent(IntentEnum.ACTION_POLICYURL.getActionString());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Stored under "policyItem", the key PolicyItemFragment reads back from its
                // arguments to get the entry it shows.
                intent.putExtra("policyItem", policyItems.get(position));
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(),
                        AnalyticsEventAction.POLICY.getName(), policyItems.get(position).getUrl(), getActivity());
                ((FragmentChangeListener) getActivity()).changeFragment(intent);
            }
        });
        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is restored when this screen comes back into view.
        setTitle(getString(R.string.sidemenuprivacy));
    }
}
