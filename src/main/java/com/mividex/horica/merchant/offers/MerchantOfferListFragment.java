/*
 * Lists merchants with offers on the inherited merchant list screen, with the search and map views
 * hidden. onCreate takes an optional merchant-type filter from the arguments. postOnCreateView
 * attaches a single MerchantListAdapter and requests the first page, and getItems requests further
 * pages at the inherited offset. Each response updates the shared paging flags hasMoreItem and
 * loading and the status views. A failure or an empty result on the first page clears the list.
 */
package com.mividex.horica.merchant.offers;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.MerchantsResponse;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.R;
import com.mividex.horica.merchant.list.MerchantListAdapter;
import com.mividex.horica.merchant.list.MerchantTypeListFragment;
import com.mividex.horica.utils.HoricaConstant;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.model.MONotification;

public class MerchantOfferListFragment extends MerchantTypeListFragment implements AdapterView.OnItemClickListener {

    /**
     * Defaults to OFFERS and is replaced by the type of a MerchantType passed in the arguments.
     */
    protected MerchantType.MerchantTypeEnum merchantTypeEnum = MerchantType.MerchantTypeEnum.OFFERS;
    protected MerchantType currentMerchantType;

    /**
     * Holds at most one type id. It stays null when the arguments carry neither a MerchantType nor
     * a non-empty "id", and it is passed to the merchant request as it is.
     */
    private List<String> merchantTypeIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A MerchantType object takes precedence over a plain "id" string.
            currentMerchantType = (MerchantType) getArguments().get("merchantTypeObject");
            if (currentMerchantType != null) {
                merchantTypeEnum = MerchantType.MerchantTypeEnum.fromName(currentMerchantType.getType());
                merchantTypeIds = new ArrayList<String>();
                merchantTypeIds.add(currentMerchantType.getId());
            } else if (!TextUtils.isEmpty(getArguments().getString("id"))) {
                merchantTypeIds = new ArrayList<String>();
                merchantTypeIds.add(getArguments().getString("id"));
            }
        }
    }

    @Override
    protected void resumeView() {
    }

    @Override
    protected void postOnCreateView(View v) {
        // The adapter is created once and kept when the view is rebuilt, so merchants already
        // loaded survive. Its distance origin is the location service's NL coordinates, the same
        // pair sent with the request.
        if (merchantListAdapter == null)
            merchantListAdapter = new MerchantListAdapter(getActivity(), R.layout.merchant_list_item, CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE());

        merchantList.setAdapter(merchantListAdapter);
        merchantList.setOnItemClickListener(this);
        hideSearchView();
        hideMapView();
        // The request is made only while the fragment is attached to an activity, because
        // getActivity() is passed to it.
        if (isAdded() && getActivity() != null)
            getOfferMerchnatList();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.offerssites));
    }

    private void getOfferMerchnatList() {
        // Pages are ITEM_PER_PAGE (30) merchants, requested from the current offset. The same size
        // appears in the hasMoreItem test below.
        ApiManager.getInstance().getMerchantDAO().getMerchants(null, CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(),
                null, null, merchantTypeIds, new Response.Listener<MerchantsResponse>() {
                    @Override
                    public void onResponse(MerchantsResponse response) {
                        // Results are dropped when the fragment has no activity or is not resumed.
                        if (MerchantOfferListFragment.this.getActivity() != null
                                && MerchantOfferListFragment.this.isResumed()) {
                            if (response != null) {
                                // A page counts only when both totalResults and the merchant list
                                // are non-empty. hasMoreItem then compares the total against the
                                // page size: a total of 45 keeps paging on, while a total of 12
                                // stops it.
                                if (response.getTotalResults() > 0 && response.getMerchants() != null
                                        && response.getMerchants().size() > 0) {
                                    refreshMerchantData(response.getMerchants());
                                    hasMoreItem = response.getTotalResults() >= HoricaConstant.ITEM_PER_PAGE;
                                } else {
                                    // An empty first page clears the list and shows the empty
                                    // message in black; an empty later page only stops paging.
                                    if (MerchantOfferListFragment.this.offset == 0) {
                                        hasMoreItem = false;
                                        refreshMerchantData(null);
                                        displayMsg();
                                        txtvStatusCircle.setTextColor(Color.BLACK);
                                    } else {
                                        hasMoreItem = false;
                                    }
                                }
                            }
                            // Runs for every accepted response, including a null one, so the
                            // loading view closes and the next page can be requested.
                            showLoadingView(false);
                            loading = false;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error text goes both to a notification and to the status label, and
                        // the list is cleared when the first page failed.
                        rLayoutProgress.setVisibility(View.VISIBLE);
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
                        showLoadingView(false);
                        txtvStatusCircle.setText(error.getMessage());
                        txtvStatusCircle.setTextColor(Color.RED);
                        // Only a failed first page clears the list; merchants from earlier pages
                        // stay.
                        if (MerchantOfferListFragment.this.offset == 0) {
                            refreshMerchantData(null);
                        }
                        loading = false;
                    }
                }, getActivity(), HoricaConstant.ITEM_PER_PAGE, null, offset, null);
    }

    @Override
    protected void getItems() {
        // Each call repeats the same request, using the offset value at the time of the call.
        getOfferMerchnatList();
    }


}
