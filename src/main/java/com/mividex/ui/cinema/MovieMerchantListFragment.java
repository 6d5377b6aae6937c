/*
 * Hosts three cinema child fragments in a ViewFlipper switched by three tab buttons: a merchant
 * location list, a movie list and a voucher page. The "EventVoucher" argument picks the tab that
 * starts checked. toggleFragment derives the shown page from the checked tabs, with location
 * first, then movie, then voucher. After the view is built, an events request looks for a
 * Film/Voucher event; a match makes the voucher fragment load it, otherwise the voucher tab is
 * hidden and selection falls back to location. onDetach clears the support library's child
 * fragment manager field by reflection.
 */
package com.mividex.ui.cinema;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.core.CoreFragment;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Event;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.widget.OneSelectionButton;
import com.mividex.horica.merchant.list.MerchantTypeListFragment;

import java.lang.reflect.Field;
import java.util.List;

import nl.mividex.lib.model.MONotification;

public class MovieMerchantListFragment extends CoreFragment implements View.OnClickListener {

    private OneSelectionButton movieTab;
    private OneSelectionButton locationTab;
    private OneSelectionButton voucherTab;
    private ViewFlipper viewFlipper;
    private Fragment locationFragment;
    private Fragment movieFragment;
    private Fragment voucherFragment;
    /**
     * Read once in onCreate; stays false when the fragment has no arguments.
     */
    private boolean isEventVoucher;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isEventVoucher = getArguments().getBoolean("EventVoucher");

        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.cinema_merchant_list_fragment, container, false);
        movieTab = (OneSelectionButton) v.findViewById(R.id.movie_tab);
        locationTab = (OneSelectionButton) v.findViewById(R.id.location_tab);
        voucherTab = (OneSelectionButton) v.findViewById(R.id.voucher_tab);
        viewFlipper = (ViewFlipper) v.findViewById(R.id.fragment_frame);
        // Lets a multi-touch gesture be split across the flipper's children instead of going to
        // one child only.
        viewFlipper.setMotionEventSplittingEnabled(true);

        movieTab.setOnClickListener(this);
        locationTab.setOnClickListener(this);
        voucherTab.setOnClickListener(this);

        // Only the starting tab is checked here; toggleFragment below unchecks the rest and shows
        // its page.
        if(isEventVoucher){
            voucherTab.setChecked(true);
        }else{
            locationTab.setChecked(true);
        }

        // Order matters: the child fragments must exist before toggleFragment runs and before
        // getEvent's response casts and calls voucherFragment.
        initFragments();
        toggleFragment();
        getEvent();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        /**
         * Reset the private child fragment manager field of the support Fragment via reflection.
         */
        try {
            // Looks the field up on the support Fragment class itself; if the field is absent or
            // cannot be set, detaching fails with a RuntimeException.
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // With the field null, a later getChildFragmentManager call builds a new manager
            // rather than reusing the one from the previous attachment.
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(final View v) {
        // Each case only checks the clicked tab; toggleFragment then unchecks the other two and
        // flips the page.
        switch (v.getId()) {
            case R.id.movie_tab:
                movieTab.setChecked(true);
                toggleFragment();
                break;
            case R.id.location_tab:
                locationTab.setChecked(true);
                toggleFragment();
                break;
            case R.id.voucher_tab:
                voucherTab.setChecked(true);
                toggleFragment();
                break;
            default:
                break;
        }
    }

    private void toggleFragment() {
        // Checked state decides the page, with location taking priority: if location and voucher
        // were both checked, location wins, voucher is unchecked and page 0 shows. Indices 0, 1
        // and 2 must follow the child order in the layout.
        if (locationTab.isChecked()) {
            movieTab.setChecked(false);
            voucherTab.setChecked(false);
            viewFlipper.setDisplayedChild(0);
        } else if ( movieTab.isChecked()){
            locationTab.setChecked(false);
            voucherTab.setChecked(false);
            viewFlipper.setDisplayedChild(1);
        }else{
            locationTab.setChecked(false);
            movieTab.setChecked(false);
            viewFlipper.setDisplayedChild(2);
        }
    }

    private void getEvent() {
        showLoadingView(true);
        // Events are requested for the coordinates returned by the location service's two getters.
        ApiManager.getInstance().getEventsDAO().getEvents( CoreUtils.getLocationService().getNL_LATITUDE(),
                CoreUtils.getLocationService().getNL_LONGITUDE(),
                new Response.Listener<List<Event>>() {
                    @Override
                    public void onResponse(final List<Event> response) {
                        // A null or empty list leaves the voucher tab's visibility as it was.
                        if (response != null && response.size() > 0) {
                            String eventID = null;
                            // The loop does not stop at the first match. Every matching event with
                            // a non-empty id shows the tab and asks the voucher fragment to load
                            // it, and eventID ends up holding the id of the last match.
                            for (Event tempEvent : response) {
                                if(tempEvent.getCategory().equalsIgnoreCase("Film") && tempEvent.getSubCategory().equalsIgnoreCase("Voucher")) {
                                    eventID = tempEvent.getId();
                                    if(!TextUtils.isEmpty(eventID)) {
                                        showLoadingView(true);
                                        voucherTab.setVisibility(View.VISIBLE);
                                        ((MovieVoucherFramgment) voucherFragment).getEventById(eventID);
                                    }
                                }
                            }
                            // Hides the tab when no event matched, or when the last match had an
                            // empty id.
                            if(eventID == null || TextUtils.isEmpty(eventID)) {
                                voucherTab.setVisibility(View.GONE);
                            }
                        }
                        // A hidden voucher tab cannot stay selected; the location page is shown.
                        if (voucherTab.getVisibility() != View.VISIBLE && voucherTab.isChecked()) {
                            locationTab.setChecked(true);
                            toggleFragment();
                        }
                        showLoadingView(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // On failure, only the error message is shown and loading stops; the
                        // voucher tab keeps its current visibility.
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
                        showLoadingView(false);
                    }
                }, getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.cinemamovies));
        // Re-applies the checked tab to the flipper when the screen returns to the foreground.
        toggleFragment();
    }

    private void initFragments() {
        // Each child is created only once and gets this fragment's own arguments bundle, so it
        // sees the same "EventVoucher" value and other extras.
        if (locationFragment == null) {
            locationFragment = new MerchantTypeListFragment();
            locationFragment.setArguments(getArguments());
        }
        if (movieFragment == null) {
            movieFragment = new MovieListFragment();
            movieFragment.setArguments(getArguments());
        }
        if (voucherFragment == null) {
            voucherFragment = new MovieVoucherFramgment();
            voucherFragment.setArguments(getArguments());
        }

        // movieFragment's added state guards all three children; one transaction places each child
        // into its own container.
        if(!movieFragment.isAdded()){
            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.location_fragment, locationFragment);
            ft.replace(R.id.movie_fragment, movieFragment);
            ft.replace(R.id.voucher_fragment, voucherFragment);
            ft.commit();
        }

    }
}
