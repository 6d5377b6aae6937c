/*
 * Hosts two child fragments, one for the current location and one for the home location, behind
 * two tab buttons. A ViewFlipper swaps between them, and the home tab is shown by default. Each
 * resume first checks the login state. Without a valid login it opens the login screen once and
 * backs out on the next resume. With a valid login it either creates and attaches both children or
 * forwards the resume to the child whose tab is checked.
 */
package com.mividex.ui.ta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewFlipper;

import com.mividex.R;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.widget.OneSelectionButton;

import java.lang.reflect.Field;

import nl.mividex.lib.app.MyOrder;

public class ThuisafgehaaldHomeFragment extends CoreFragment implements OnClickListener {
    private OneSelectionButton tabCurrentLocation, tabHomeLocation;
	private ViewFlipper viewFlipper;
	private Fragment currentLocation, homeLocation;

    /**
     * Records that the login screen has already been opened, so a second resume without a valid
     * login leaves instead of opening it again.
     */
    private boolean didLoginCheck;

	/**
	 * Static, so the flag outlives this fragment instance and can be set from elsewhere; onResume
	 * clears it once when it backs out.
	 */
	private static boolean isTALoginCheck = false;

	public static boolean isTALoginCheck() {
    	return isTALoginCheck;
    }

	public static void setTALoginCheck(boolean isTALogin) {
    	isTALoginCheck = isTALogin;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cinema_merchant_list_fragment, container, false);

        tabCurrentLocation = (OneSelectionButton) v.findViewById(R.id.location_tab);
        tabHomeLocation = (OneSelectionButton) v.findViewById(R.id.movie_tab);
        tabCurrentLocation.setText(R.string.thuisafgehaaldgpslocation);
        tabHomeLocation.setText(R.string.thuisafgehaaldhomelocation);

        viewFlipper = (ViewFlipper) v.findViewById(R.id.fragment_frame);
        // Lets touches be split between the flipper's child views.
        viewFlipper.setMotionEventSplittingEnabled(true);

        tabCurrentLocation.setOnClickListener(this);
        tabHomeLocation.setOnClickListener(this);

        tabHomeLocation.setChecked(true);
        GAHelper.logScreen(AnalyticsScreenName.TA_HOME_LOCATION.getName(), getActivity());
        // The flipper index comes from TASwitchContent codes, so the tab order must match the
        // order of children in the layout.
        replaceViews(TASwitchContent.HOMELOCATION.getCode());

        return v;
	}

	@Override
    public void onDetach()
    {
        super.onDetach();

        try {
            // Sets the support Fragment's private child fragment manager field to null by
            // reflection; if the field is absent or cannot be written, detaching fails with a
            // RuntimeException.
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
		switch (v.getId()) {
		case R.id.location_tab:
			tabCurrentLocation.setChecked(true);
			replaceViews(TASwitchContent.CURRENTLOCATION.getCode());
			GAHelper.logScreen(AnalyticsScreenName.TA_CURRENT_LOCATION.getName(), getActivity());
			break;
		case R.id.movie_tab:
			tabHomeLocation.setChecked(true);
			replaceViews(TASwitchContent.HOMELOCATION.getCode());
			GAHelper.logScreen(AnalyticsScreenName.TA_HOME_LOCATION.getName(), getActivity());
			break;
		default:
			break;
		}
	}
	
	private void replaceViews(int index){
		hideSoftKeyboard();
		viewFlipper.setDisplayedChild(index);
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the flipper's window token, so this must run after the view has been created.
		imm.hideSoftInputFromWindow(viewFlipper.getApplicationWindowToken(), 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		//user already navigate to other page
    	if(getUserVisibleHint()){
    		setTitle(getString(R.string.thuisaflogintitle));

    		// Opens the login screen at most once per instance: with the login still invalid on
    		// the next resume, the user is sent back.
    		if (!MyOrder.getInstance().isValidLogin() && didLoginCheck) {
    			getActivity().onBackPressed();
    		} else if(!MyOrder.getInstance().isValidLogin() && !didLoginCheck) {
                Intent myOrderLoginIntent = new Intent(IntentEnum.ACTION_LOGIN.getActionString());
                ((FragmentChangeListener) getActivity()).changeFragment(myOrderLoginIntent);
                didLoginCheck = true;
    		} else if(isTALoginCheck()) {
    			setTALoginCheck(false);
        		getActivity().onBackPressed();
    		} else if(homeLocation!=null && currentLocation!=null){
    			if(tabHomeLocation.isChecked()){
    				homeLocation.onResume();
    				GAHelper.logScreen(AnalyticsScreenName.TA_HOME_LOCATION.getName(), getActivity());
    			}
    			
    			if(tabCurrentLocation.isChecked()){
    				currentLocation.onResume();
    				GAHelper.logScreen(AnalyticsScreenName.TA_CURRENT_LOCATION.getName(), getActivity());
    			}
    		} else {
    			initFragments();
    		}
    	}
	}

    /**
     * Both children are created once, each getting this fragment's arguments.
     */
    private void initFragments() {
        if(currentLocation==null){
            currentLocation = new ThuisafgehaaldCurrentLocationFragment();
            currentLocation.setArguments(getArguments());
        }
        
        if(homeLocation==null){
            homeLocation = new ThuisafgehaaldHomeLocationFragment();
            homeLocation.setArguments(getArguments());
        }
        
        // Both children go into their two containers in one transaction, guarded by whether the
        // current location fragment is already added, so repeated calls do not add them twice.
        if(!currentLocation.isAdded()){
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.location_fragment, currentLocation);
            ft.replace(R.id.movie_fragment, homeLocation);
            ft.commit();
        }
    }
}
