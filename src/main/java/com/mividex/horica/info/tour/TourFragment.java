/*
 * Hosts a TourView pager and passes its scroll events to TourActivity, which cross-fades the
 * background images. The current page is saved across state changes under "Page" and restored when
 * the view is created again.
 */
package com.mividex.horica.info.tour;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mividex.core.CoreFragment;

/**
 * Tour fragment class.
 */

public class TourFragment extends CoreFragment {

    private TourView tourView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the page saved in onSaveInstanceState, or starts at 0 when there is no saved
        // state.
        final int page = savedInstanceState == null ? 0 : savedInstanceState.getInt("Page");

        tourView = new TourView(getActivity(), page);

        tourView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            // The host activity must be a TourActivity, or these casts throw ClassCastException.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ((TourActivity) getActivity()).updateImage(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                ((TourActivity) getActivity()).updateImage(state, tourView.getViewPager().getCurrentItem());
            }
        });

        return tourView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If no view was ever created, tourView is null and no page is saved, so the next creation
        // starts at 0.
        if (tourView != null) {
            outState.putInt("Page", tourView.getViewPager().getCurrentItem());
        }
    }

}
