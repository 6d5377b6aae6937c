/*
 * Specializes the merchant detail screen for cinemas. It installs movie-specific offer and menu
 * layouts into the shared view flipper before the base setup runs. It refreshes the movie list
 * whenever a local "MoviesUpdatedNotification" broadcast arrives. On touch, it focuses the movie
 * search field and scrolls the touched view near the top. The receiver is registered in onCreate
 * and unregistered in onDestroy, so it listens only between those two callbacks.
 */
package com.mividex.ui.cinema;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.mividex.R;
import com.mividex.horica.merchant.MerchantDetailFragment;
import com.mividex.horica.merchant.MerchantDetailSwitcherContent;

public class MovieMerchantDetailFragment extends MerchantDetailFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the local broadcast manager, so only broadcasts sent inside this app reach the
        // receiver; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("MoviesUpdatedNotification"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Refresh the movies list when the menu layout is in movie mode
            if(merchantMenuLayout != null && merchantMenuLayout instanceof MovieMerchantMenuLayout) {
                ((MovieMerchantMenuLayout)merchantMenuLayout).updateMoviesList();
            }
        }
    };

    @Override
    protected void initFlipper() {
        // Null checks keep repeated initFlipper calls from adding the same layout twice; each view
        // goes in at the index given by its switcher code, so page position and code agree.
        if(merchantOfferLayout == null) {
            merchantOfferLayout = new MovieMerchantOfferLayout(getActivity(), this);
            viewFlipper.addView(merchantOfferLayout, MerchantDetailSwitcherContent.OFFER.getCode());
        }
        if(merchantMenuLayout == null) {
            merchantMenuLayout = new MovieMerchantMenuLayout(getActivity(), this, this);
            viewFlipper.addView(merchantMenuLayout, MerchantDetailSwitcherContent.MENU.getCode());
        }
        // The base setup runs last, after both movie layouts are assigned and added.
        super.initFlipper();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(merchantMenuLayout instanceof MovieMerchantMenuLayout) {
            ((MovieMerchantMenuLayout)merchantMenuLayout).getMovieSearchView().requestFocus();
            // Scrolls the touched view up to the top of the scroll view, leaving a gap the height
            // of tab_height.
            mScrollView.scrollDeepChildToTop(v, (int) getActivity().getResources().getDimension(R.dimen.tab_height));
        }
        // Returning false leaves the touch unconsumed, so the touched view still handles it
        // normally.
        return false;
    }
}
