/*
 * Shows the fuel map fragment as the whole window content and logs the screen view for analytics.
 */
package com.mividex.mofuel.map;

import android.os.Bundle;
import android.view.Window;

import com.mividex.core.BaseActivity;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;

/**
 * Host of the fuel station map, opened by the fuel map action.
 */
public class FuelMapActivity extends BaseActivity implements FuelMapFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // After recreation the fragment manager restores the map fragment itself; adding it again
        // here would stack a second map.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, FuelMapFragment.newInstance()).commit();
        }
        GAHelper.logScreen(AnalyticsScreenName.FUEL_MAP.getName(), this);
    }

    @Override
    public void onFragmentInteraction() {
    }
}
