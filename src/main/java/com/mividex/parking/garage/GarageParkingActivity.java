/*
 * Hosts GarageParkingFragment in the content frame, titles the screen, and turns the action bar
 * home affordance into an up button that goes back.
 */
package com.mividex.parking.garage;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.mividex.core.BaseActivity;
import com.mividex.parking.R;

public class GarageParkingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parking_activity);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each onCreate, including after re-creation, commits a new fragment that replaces
        // whatever the container holds.
        ft.replace(R.id.content_frame, new GarageParkingFragment()).commit();
        setTitle(R.string.locationviascan);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home and icon both map to back navigation and report the event as handled; any other
        // item gets BaseActivity's result.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            case android.R.id.icon:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
