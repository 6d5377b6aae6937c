/*
 * Hosts two offer lists behind a pair of tab buttons: a MerchantOfferListFragment and a
 * StaticOfferListFragment. Both get this fragment's arguments and sit in child containers, and a
 * ViewFlipper switches which one is shown. onCreateView checks the shop tab, adds the children
 * once and shows the matching page. Tab clicks and onResume re-run toggleFragment, which reads the
 * order tab's checked state to pick flipper child 0 or 1. Each tab click also logs an analytics
 * screen.
 */
package com.mividex.horica.merchant.offers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.mividex.core.CoreFragment;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.widget.OneSelectionButton;
import com.mividex.horica.R;

import java.lang.reflect.Field;

public class OfferListFragment extends CoreFragment implements View.OnClickListener {

    private OneSelectionButton orderTab;
    private OneSelectionButton shopTab;
    private ViewFlipper viewFlipper;
    private Fragment orderFragment;
    private Fragment shopFragment;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.offer_list_fragment, container, false);
        orderTab = v.findViewById(R.id.order_tab);
        shopTab = v.findViewById(R.id.shop_tab);
        viewFlipper = v.findViewById(R.id.fragment_frame);
        viewFlipper.setMotionEventSplittingEnabled(true);
        orderTab.setOnClickListener(this);
        shopTab.setOnClickListener(this);
        GAHelper.logScreen(AnalyticsScreenName.STATIC_OFFER_LIST.getName(), getActivity());
        // Shop is checked as the starting tab before initFragments and toggleFragment run.
        shopTab.setChecked(true);

        initFragments();
        toggleFragment();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the support Fragment's private mChildFragmentManager field by reflection after
        // detaching. If the field is missing or cannot be written, detaching fails with a
        // RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.order_tab) {
            orderTab.setChecked(true);
            GAHelper.logScreen(AnalyticsScreenName.MERCHANT_OFFER_LIST.getName(), getActivity());
            toggleFragment();
        } else if (v.getId() == R.id.shop_tab) {
            GAHelper.logScreen(AnalyticsScreenName.STATIC_OFFER_LIST.getName(), getActivity());
            shopTab.setChecked(true);
            toggleFragment();
        }
    }

    /**
     * The order tab alone decides the page. When it is checked, flipper child 0 is shown and shop
     * is unchecked; otherwise child 1 is shown and order is unchecked.
     */
    private void toggleFragment() {
        if (orderTab.isChecked()) {
            shopTab.setChecked(false);
            viewFlipper.setDisplayedChild(0);
        } else {
            orderTab.setChecked(false);
            viewFlipper.setDisplayedChild(1);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        toggleFragment();
        setTitle(getString(R.string.merchantoffers));
    }

    private void initFragments(){

        // Each child fragment is built only once per instance, and both share this fragment's
        // argument Bundle.
        if(orderFragment == null){
            orderFragment = new MerchantOfferListFragment();
            orderFragment.setArguments(getArguments());
        }

        if(shopFragment == null){
            shopFragment = new StaticOfferListFragment();
            shopFragment.setArguments(getArguments());
        }

        // The transaction runs only while the shop fragment is not yet added, so rebuilding the
        // view does not add both children again. commit() schedules the change rather than running
        // it at once.
        if(!shopFragment.isAdded()){
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.order_fragment, orderFragment);
            ft.replace(R.id.shop_fragment, shopFragment);
            ft.commit();
        }
    }
}
