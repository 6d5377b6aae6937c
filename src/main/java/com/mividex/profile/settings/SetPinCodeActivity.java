/*
 * Sets a new PIN in two entries. The first completed entry is held in a field, and the second must
 * match it before it is written to "pinCodeIssue" with "reSetPinCodeIssue" cleared and RESULT_OK
 * returned. The held entry is saved in the instance state, so recreation on the confirm step keeps
 * it.
 */
package com.mividex.profile.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mividex.core.BaseActivity;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.AnimationUtils;
import com.mividex.profile.R;
import com.mividex.profile.widget.PinCodeView;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class SetPinCodeActivity extends BaseActivity implements PinCodeView.OnPinCodeCompleteListener {
    private PinCodeView pinCodeView;
    private String pinCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_pin_code_activity);
        GAHelper.logScreen(AnalyticsScreenName.SET_PIN_CODE.getName(), this);

        pinCodeView = (PinCodeView) findViewById(R.id.pincodeview);
        pinCodeView.setOnPinCodeCompleteListener(this);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Rotated on the confirm step: the first entry is kept.
        pinCode = savedInstanceState == null ? null : savedInstanceState.getString("pinCode");
        if (!TextUtils.isEmpty(pinCode)) {
            ((TextView) findViewById(R.id.title)).setText(R.string.pincodesettingconfirm);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null while still on the first step, which restores as that step.
        outState.putString("pinCode", pinCode);
    }

    @Override
    public void onPinCodeComplete(String pinCode) {
        // An empty held PIN means this completion is the first entry.
        if (TextUtils.isEmpty(this.pinCode)) {
            this.pinCode = pinCode;
            View view = findViewById(R.id.pin_code_layout);
            ((TextView) findViewById(R.id.title)).setText(R.string.pincodesettingconfirm);
            AnimationUtils.enterAnimation(view);
            pinCodeView.resetDigit();
        } else {
            if (TextUtils.equals(this.pinCode, pinCode)) {
                SharedPreferences.Editor editor = MOSettingManager.getInstance(this).getUserSharedPreference().edit();
                editor.putString("pinCodeIssue", pinCode);
                editor.putBoolean("reSetPinCodeIssue", false);
                // Written synchronously, so the PIN is stored before callers re-read it on resume.
                editor.commit();
                setResult(RESULT_OK);
                finish();
            } else {
                // On a mismatch the first entry is kept, so only the confirmation is retried.
                pinCodeView.resetDigit();
                onError(getString(R.string.securitypinconfirmpinnotsame));
            }
        }
    }
}
