/*
 * Lists the merchants taking part in one offer, whose id comes from the "id" argument, and reuses
 * the list, header, marker and progress views of MerchantTypeListFragment. getSuperMerchantList
 * fetches them with getMerchantListFromStaticOffer, sorts them by distance when location is
 * enabled, and passes them to the adapter, the markers and the header count. The fetch runs on
 * every resume while the fragment is added and whenever getItems is called.
 */
package com.mividex.horica.merchant.offers;

import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.R;
import com.mividex.horica.merchant.MerchantDistanceComprator;
import com.mividex.horica.merchant.list.MerchantListAdapter;
import com.mividex.horica.merchant.list.MerchantTypeListFragment;

import java.util.Collections;
import java.util.List;

import nl.mividex.lib.model.MONotification;

public class SuperMerchantListFragment extends MerchantTypeListFragment {
    private String offerId;

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // offerId stays null when no arguments were supplied.
            offerId = getArguments().getString("id");
        }
    }

    @Override protected void postOnCreateView(final View v) {
        // The adapter is created once with the location service's coordinates and reused when the
        // view is rebuilt.
        if (merchantListAdapter == null) {
            merchantListAdapter = new MerchantListAdapter(getActivity(), R.layout.merchant_list_item, CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE());
        }

        merchantList.setAdapter(merchantListAdapter);
        merchantList.setOnItemClickListener(this);

        GAHelper.logScreen(AnalyticsScreenName.SUPER_MERCHANT_LIST.getName(), getActivity());
        updateHeaderText(getString(R.string.offerssites));
        hideSearchView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.offerssites));
        if(isAdded()) {
            getSuperMerchantList();
        }
    }

    private void getSuperMerchantList() {
        ApiManager.getInstance().getMerchantDAO().getMerchantListFromStaticOffer(offerId,new Response.Listener<List<Merchant>>() {
            @Override public void onResponse(final List<Merchant> response) {
                // The reply arrives asynchronously, so it is ignored once the fragment is
                // detached.
                if(isAdded() && getActivity() != null) {
                    if (response != null) {

                        // Sorting is done in place first, so the adapter and the markers both
                        // receive the sorted order.
                        orderMerchantByDistance(response);
                        ((MerchantListAdapter) merchantListAdapter).notifyDataSetChanged(response);
                        showMarker(response);
                        // Example: three merchants give a header of "3 " followed by the
                        // offerssites text.
                        updateHeaderText(response.size() + " "+ getString(R.string.offerssites));

                    }

                    // The progress layout is hidden even when the response is null.
                    rLayoutProgress.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(final VolleyError error) {
                if(getActivity() != null) {
                    rLayoutProgress.setVisibility(View.GONE);
                    MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
                }
            }
        },getActivity());
    }

    @Override protected void getItems() {
        getSuperMerchantList();
    }

    /**
     * Left empty; loading is driven by onResume and getItems instead.
     */
    @Override protected void resumeView() {

    }

    private void orderMerchantByDistance(final List<Merchant> response) {
        // When location is disabled the server order is kept.
        if(CoreUtils.getLocationService().isLocationEnable()) {
            Collections.sort(response, new MerchantDistanceComprator(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE()));
        }
    }
}
