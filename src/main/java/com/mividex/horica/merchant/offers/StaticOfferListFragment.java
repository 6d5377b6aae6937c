/*
 * Shows merchants that carry offers, loaded page by page from the merchant API as the user
 * scrolls. onCreateView builds the views, and postOnCreateView attaches a reused adapter and a
 * scroll listener. When load() reports that the end of the list is near,
 * getMerchantsWithStaticOffer requests the next page at the current offset. Each response goes
 * through calculateMerchantWithOffer, which keeps merchants that bring an offer id not shown yet
 * and tallies repeats in merchantCount, and refreshMerchantData then hands counts and merchants to
 * the adapter. The loading, hasMoreItem and offset fields are shared by the scroll listener and
 * the network callbacks to prevent duplicate or needless requests.
 */
package com.mividex.horica.merchant.offers;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.CoreFragment;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.MerchantsResponse;
import com.mividex.core.api.model.Offer;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.mividex.lib.model.MONotification;

/**
 * This Fragment will show the list of merchants with offers fetched from the server.
 */
public class StaticOfferListFragment extends CoreFragment {

    private StaticOfferListAdapter adapter;
    protected MerchantType currentMerchantType;
    protected MerchantType.MerchantTypeEnum merchantTypeEnum = MerchantType.MerchantTypeEnum.OFFERS;
    private ListView mListView;
    /**
     * Page size sent with each request; a page that reports fewer results than this ends paging.
     */
    private int ITEM_PERPAGE = 100;
    /**
     * Set before a request starts and cleared in both callbacks, so scrolling cannot start a
     * second request while one is pending.
     */
    protected boolean loading;
    protected boolean hasMoreItem = true;
    protected RelativeLayout rLayoutProgress;
    private TextView txtvStatusCircle;
    private ProgressBar progressBar;
    private List<String> merchantTypeIds;
    /**
     * Offer ids already accepted into the list, kept across all pages.
     */
    private List<String> ids = new ArrayList<>();
    /**
     * Per offer id, a tally of how often it was met again; handed to the adapter on every refresh.
     */
    private Map<String, Integer> merchantCount = new HashMap<String, Integer>();
    /**
     * Running total of totalResults over successful pages, passed as the request offset; zero
     * means no page has loaded yet.
     */
    protected int offset;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A MerchantType argument takes precedence; a non-empty "id" string is used only when
            // that object is absent.
            currentMerchantType = (MerchantType) getArguments().get("merchantTypeObject");
            if (currentMerchantType != null) {
                merchantTypeEnum = MerchantType.MerchantTypeEnum.fromName(currentMerchantType.getType());
                merchantTypeIds = new ArrayList<>();
                merchantTypeIds.add(currentMerchantType.getId());
            } else {
                if (!TextUtils.isEmpty(getArguments().getString("id"))) {
                    merchantTypeIds = new ArrayList<>();
                    merchantTypeIds.add(getArguments().getString("id"));
                }
            }
        }

    }

    @Override public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.static_offer_list_fragment, container, false);

        mListView = (ListView) v.findViewById(R.id.list_view);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        rLayoutProgress = (RelativeLayout) v.findViewById(R.id.rLayoutProgress);
        txtvStatusCircle = (TextView) v.findViewById(R.id.txtvStatusCircle);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        postOnCreateView(v);
        return v;
    }

    private void getMerchantsWithStaticOffer() {

        ApiManager.getInstance().getMerchantDAO().getMerchants(null,CoreUtils.getLocationService().getNL_LATITUDE(),CoreUtils
                        .getLocationService().getNL_LONGITUDE(), null, null, null, new Response.Listener<MerchantsResponse>() {
                        @Override public void onResponse(final MerchantsResponse response) {
                            rLayoutProgress.setVisibility(View.GONE);
                            if (response != null) {
                                if (response.getTotalResults() > 0 && response.getMerchants() != null
                                        && response.getMerchants().size() > 0) {
                                    // Example: a first page reporting 100 results moves offset
                                    // from 0 to 100 and keeps hasMoreItem true; a following page
                                    // reporting 40 moves it to 140 and sets hasMoreItem false.
                                    offset = offset + response.getTotalResults();
                                    refreshMerchantData(calculateMerchantWithOffer(response));
                                    rLayoutProgress.setVisibility(View.GONE);
                                    if (response.getTotalResults() < ITEM_PERPAGE) {
                                        hasMoreItem = false;
                                    } else {
                                        hasMoreItem = true;
                                    }
                                } else if (offset == 0) {
                                    hasMoreItem = false;
                                    refreshMerchantData(null);
                                    displayMsg();
                                    txtvStatusCircle.setTextColor(Color.BLACK);
                                } else {
                                    hasMoreItem = false;
                                }
                            }

                            showLoadingView(false);
                            loading = false;
                        }
                    }, new Response.ErrorListener() {
                        @Override public void onErrorResponse(final VolleyError error) {
                            // The progress layout also serves as the status area, so it is made
                            // visible to show the error text in red with the spinner hidden.
                            rLayoutProgress.setVisibility(View.VISIBLE);

                            MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
                            showLoadingView(false);
                            txtvStatusCircle.setText(error.getMessage());
                            progressBar.setVisibility(View.GONE);
                            txtvStatusCircle.setTextColor(Color.RED);
                            // Only a failed first page clears the list; a failed later page keeps
                            // the rows already shown.
                            if (offset == 0) {
                                refreshMerchantData(null);
                            }
                            loading = false;

                        }
                    }, getActivity(), ITEM_PERPAGE, null,offset, true);

    }
    /**
     * Keeps the merchants that have at least one offer not seen before and
     * counts how often already known offers recur.
     */
    private List<Merchant> calculateMerchantWithOffer(final MerchantsResponse response) {
        List<Merchant> merchantsWithNewOffers=new ArrayList<>();

        for (Merchant merchant:response.getMerchants()){
            boolean addmerchant=false;
            // Merchants with no offers are never kept.
            if (merchant.getOffers()!=null && merchant.getOffers().size()>0){
                // With no ids recorded yet the merchant is kept without checking, which happens
                // only for the first merchant that has offers.
                if (ids.size()!=0){
                    for (Offer offer:merchant.getOffers()) {
                        // The scan stops at the first unseen offer, so known offers before it get
                        // their counts raised and those after it do not.
                        if (!ids.contains(offer.getId())){
                           addmerchant=true;
                            break;
                        }
                        Integer count=merchantCount.get(offer.getId());
                        // A missing entry is treated as 1, so the first recorded repeat gives 2.
                        if (count==null){
                            count=1;
                        }
                        count=count+1;
                        merchantCount.put(offer.getId(),count);
                    }
                }
                else {
                    addmerchant=true;
                }
                if (addmerchant){
                    merchantsWithNewOffers.add(merchant);
                    // Every offer of a kept merchant is recorded and its count set to 1, even
                    // offers already known. Example: A lists o1,o2 and is kept (o1=1, o2=1); B
                    // lists o1 and is dropped (o1=2); C lists o2,o3, raises o2 to 2, is kept at
                    // o3, and then o2 and o3 are both set to 1.
                    for (Offer offer:merchant.getOffers()) {
                        ids.add(offer.getId());
                        merchantCount.put(offer.getId(),1);
                    }}

            }
        }

        return merchantsWithNewOffers;
    }

    /**
     * True only when the adapter exists, holds more than two rows, at most five rows remain below
     * the visible ones, more pages are expected and no request is pending. Example: 20 rows with 4
     * visible from row 12 leaves 20 - 16 = 4, so the next page is requested.
     */
    protected boolean load(final int firstVisibleItem, final int visibleItemCount, final int totalItemCount, final Adapter adapter) {
        return (adapter == null || adapter.getCount() > 2) && adapter != null
                && adapter.getCount() - (firstVisibleItem + visibleItemCount) <= 5 && hasMoreItem && !loading;
    }

    public void displayMsg() {


        progressBar.setVisibility(View.GONE);
        rLayoutProgress.setVisibility(View.VISIBLE);
        txtvStatusCircle.setText(getString(R.string.noresults));
    }

    protected void postOnCreateView(final View v) {
        // The adapter survives view recreation, so rows already loaded appear again on the new
        // ListView.
        if (adapter == null) {
            adapter = new StaticOfferListAdapter(getActivity());
        }
        mListView.setAdapter(adapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

                if (load(firstVisibleItem, visibleItemCount, totalItemCount, adapter)) {
                    // loading is set before the request because onScroll fires repeatedly while
                    // the list moves.
                    loading = true;
                    getMerchantsWithStaticOffer();
                }
            }
        });
    }

    protected void refreshMerchantData(final List<Merchant> merchants) {
        // Counts are passed on every refresh, including the empty case.
        adapter.updateCount(merchantCount);
        if (merchants != null) {
            adapter.updateData(merchants);
            rLayoutProgress.setVisibility(View.GONE);
        } else {
            // A null list goes to the adapter's own notifyDataSetChanged overload on the
            // no-results path and when the first page fails.
            adapter.notifyDataSetChanged(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With rows already present, returning to the screen only redraws them; otherwise a page
        // is requested at the current offset.
        if (adapter != null && adapter.getCount()>0){
            adapter.notifyDataSetChanged();
            rLayoutProgress.setVisibility(View.GONE);
        } else {
            getMerchantsWithStaticOffer();
        }
    }
}
