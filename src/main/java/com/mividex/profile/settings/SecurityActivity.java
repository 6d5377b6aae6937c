/*
 * Security settings screen offering a PIN toggle, a fingerprint toggle backed by Samsung Pass, and
 * logout. The checkboxes mirror whether "pinCodeIssue" exists and the "touchIdEnable" preference,
 * and are re-read in onResume after each child screen returns. Turning the PIN off requires
 * passing LoginPinCheckActivity (request 1234), after which onActivityResult removes the PIN and
 * disables fingerprint. Fingerprint can be enabled only with a registered finger and a PIN already
 * set. Logout goes through a confirmation dialog handled by the dialog onClick.
 */
package com.mividex.profile.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.BaseActivity;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.widget.MyOrderEditText;
import com.mividex.profile.R;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOLogoutReason;
import nl.mividex.lib.model.MOSession;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class SecurityActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener {
    private CheckBox pinCode;
    private CheckBox touchId;
    /**
     * Created only when the fingerprint feature is reported enabled; otherwise the touch ID row is
     * hidden.
     */
    private SpassFingerprint mSpassFingerprint;
    private Spass mSpass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_activity);
        GAHelper.logScreen(AnalyticsScreenName.SECURTITY.getName(), this);

        findViewById(R.id.pincode).setOnClickListener(this);
        findViewById(R.id.touchId).setOnClickListener(this);

        pinCode = (CheckBox) findViewById(R.id.pin_code_checkbox);
        touchId = (CheckBox) findViewById(R.id.touchId_checkbox);
        pinCode.setOnClickListener(this);
        touchId.setOnClickListener(this);

        findViewById(R.id.logout).setOnClickListener(this);

        mSpass = new Spass();
        boolean securityHintDismissed = MOSettingManager.getInstance(this).getUserSharedPreference().getBoolean("securityHintDismissed", false);
        boolean isFeatureEnabled_fingerprint = false;

        // Any exception from initialisation, such as on a device without the SDK's support, leaves
        // fingerprint disabled and hides its row and divider.
        try {
            mSpass.initialize(this);
            isFeatureEnabled_fingerprint = mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        } catch (Exception e) {
            // fingerprint support stays disabled
        }

        if(!isFeatureEnabled_fingerprint){
            findViewById(R.id.touchId).setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
        }else{
            mSpassFingerprint = new SpassFingerprint(this);
        }

        // The hint stays until dismissed. Without fingerprint support its text switches to a
        // variant that does not mention touch ID.
        if (securityHintDismissed) {
            findViewById(R.id.security_hint_layout).setVisibility(View.GONE);
        } else {
            if(!isFeatureEnabled_fingerprint){
                ((MyOrderEditText)findViewById(R.id.security_hint_text)).setText(R.string.securityhintnotouchId);
            }
            findViewById(R.id.security_hint_dismiss_button).setOnClickListener(this);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-synced here so the boxes match the preferences after returning from the PIN screens.
        pinCode.setChecked(MOSettingManager.getInstance(SecurityActivity.this).getUserSharedPreference().getString("pinCodeIssue", null) != null);
        touchId.setChecked(MOSettingManager.getInstance(SecurityActivity.this).getUserSharedPreference().getBoolean("touchIdEnable", false));

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Both the icon and the home button act as back.
            case android.R.id.icon:
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1234 comes from the PIN check started when turning the PIN off. Fingerprint is
        // disabled too, since it requires a PIN.
        if (resultCode == RESULT_OK && requestCode == 1234) {
            SharedPreferences.Editor editor = MOSettingManager.getInstance(this).getUserSharedPreference().edit();
            editor.remove("pinCodeIssue");
            editor.putBoolean("reSetPinCodeIssue",false);
            editor.putBoolean("touchIdEnable", false);
            editor.apply();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.security_hint_dismiss_button) {
            MOSettingManager.getInstance(this).getUserSharedPreference().edit().putBoolean("securityHintDismissed", true).commit();
            findViewById(R.id.security_hint_layout).setVisibility(View.GONE);
        } else if (v.getId() == R.id.pin_code_checkbox || v.getId() == R.id.pincode) {
            // With a PIN stored, this click means turning it off. The box is cleared at once, and
            // onResume re-checks it if the PIN survives, for example after cancelling.
            if(MOSettingManager.getInstance(SecurityActivity.this).getUserSharedPreference().getString("pinCodeIssue", null) != null){
                startActivityForResult(new Intent(this, LoginPinCheckActivity.class), 1234);
                pinCode.setChecked(false);
            }else{
                // No PIN yet, so one is set; onResume ticks the box once it is stored.
                startActivity(new Intent(this, SetPinCodeActivity.class));
            }
        } else if (v.getId() == R.id.logout) {
            // The activity itself is passed as the listener, so the buttons arrive in the dialog
            // onClick below.
            MOCustomAlertDialog.show(this, null, getString(R.string.logoutconfirmation), getString(R.string.lblcontinue), getString(R.string.cancel), this, this);
        } else if (v.getId() == R.id.touchId_checkbox || v.getId() == R.id.touchId) {
            // Turning fingerprint off needs no checks.
            if(MOSettingManager.getInstance(SecurityActivity.this).getUserSharedPreference().getBoolean("touchIdEnable", false)){
                MOSettingManager.getInstance(SecurityActivity.this).getUserSharedPreference().edit().putBoolean("touchIdEnable", false).commit();
                touchId.setChecked(false);
            }else {
                // Enabling needs a registered finger first, then an enabled PIN as fallback.
                // Either failure leaves the box unchecked and shows an error.
                if(!mSpassFingerprint.hasRegisteredFinger()){
                    touchId.setChecked(false);
                    onError(getString(R.string.touchIdnofingersandroid));
                }else if(!pinCode.isChecked()){
                    touchId.setChecked(false);
                    onError(getString(R.string.pincodetouchIdfallbackandroid));
                } else {
                    MOSettingManager.getInstance(SecurityActivity.this).getUserSharedPreference().edit().putBoolean("touchIdEnable", true).commit();
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the confirm button logs out; other buttons do nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            CheckoutManager.resetCheckoutManager();
            showProgressDialog();
            // A connected beacon is checked out and forgotten before logout.
            if(MOSettingManager.getInstance(SecurityActivity.this).getConnectedBeacon() != null){
                ApiManager.getInstance().getMerchantDAO().beaconCheckout(MOSettingManager.getInstance(SecurityActivity.this).getConnectedBeacon(), null, null, this);
                MOSettingManager.getInstance(SecurityActivity.this).setConnectedBeacon(null);
            }
            // On successful logout, local order history and "showSuggestions" are cleared, then a
            // login with null credentials runs. Both of its outcomes dismiss progress, notify the
            // login state listener and finish.
            MyOrder.getInstance().logout(new Response.Listener<Object>() {
                @Override
                @SuppressLint("ApplySharedPref")
                public void onResponse(Object response) {
                    ApiManager.getInstance().getHistoricalOrderDAO().removeHistoricalOrdersFromDatabase();
                    MOSettingManager.getInstance(SecurityActivity.this).getUserSharedPreference().edit().remove("showSuggestions").commit();

                    MyOrder.getInstance().login(null, null,
                            new Response.Listener<MOSession>() {
                                @Override
                                public void onResponse(MOSession response) {
                                    dismissProgressDialog();
                                    if (MyOrder.getInstance().getLoginStateListener() != null) {
                                        MyOrder.getInstance().getLoginStateListener().logout(true);
                                    }
                                    finish();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    dismissProgressDialog();
                                    if (MyOrder.getInstance().getLoginStateListener() != null) {
                                        MyOrder.getInstance().getLoginStateListener().logout(true);
                                    }
                                    finish();
                                }
                            }, SecurityActivity.this);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    // On logout failure, the null-credential login is fired without listeners and
                    // the activity finishes without waiting for it.
                    MyOrder.getInstance().login(null, null, null, null, SecurityActivity.this);
                    if (MyOrder.getInstance().getLoginStateListener() != null) {
                        MyOrder.getInstance().getLoginStateListener().logout(true);
                    }
                    finish();
                }
            }, this, MOLogoutReason.USER_TRIGGERED);
        }
    }
}
