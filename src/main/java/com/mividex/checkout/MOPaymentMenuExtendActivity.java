/*
 * Extends the library payment-methods screen: it shows a back indicator as the action-bar logo and
 * turns the home and icon items into back presses.
 */
package com.mividex.checkout;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.mividex.R;

import nl.mividex.lib.ui.v2.paymentmethods.MOPaymentMethodsActivity;
import nl.mividex.lib.ui.v2.providers.MOIdealTransactionFragment;

public class MOPaymentMenuExtendActivity extends MOPaymentMethodsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set again on each resume and relies on getActionBar being non-null. The back_indicator
        // logo together with home-as-up makes the bar read as a back control.
        getActionBar().setDisplayUseLogoEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setLogo(R.drawable.back_indicator);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri URIdata = intent.getData();
        if (URIdata != null) {
            URIdata.getQueryParameter("authResult");
            Fragment mContent = getSupportFragmentManager().findFragmentById(R.id.fragment);
            if (mContent instanceof MOIdealTransactionFragment) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            // Both ids fall through to onBackPressed and return true, so the base class never
            // receives them. Any other item is left to super.
            case android.R.id.icon:
            case android.R.id.home:
                handled = true;
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
