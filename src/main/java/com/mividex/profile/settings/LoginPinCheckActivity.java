/*
 * Checks a PIN typed into PinCodeView against the one stored under "pinCodeIssue" in the user
 * shared preferences, and returns RESULT_OK on a match. Wrong entries lower a "count" preference
 * that starts at 3. When the count runs out, the current time is stored under "time", further
 * entries are refused for 15 minutes, and account verification starts. onResume, isAttemptValid
 * and onPinCodeComplete all read and write the shared count and time. Verification resends a code,
 * opens MORegisterVerificationActivity (request 1111) and then SetPinCodeActivity (request 2222).
 * onActivityResult resets the counters between those two steps.
 */
package com.mividex.profile.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.BaseActivity;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.User;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.profile.R;
import com.mividex.profile.widget.PinCodeView;

import java.util.concurrent.TimeUnit;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.ui.v2.register.MORegisterVerificationActivity;

@SuppressWarnings("ResultOfMethodCallIgnored")
@SuppressLint("ApplySharedPref")
public class LoginPinCheckActivity extends BaseActivity implements PinCodeView.OnPinCodeCompleteListener, View.OnClickListener {
    private PinCodeView pinCodeView;
    /**
     * Lockout length in minutes, used both as a whole-minute count in onResume and converted to
     * milliseconds in isAttemptValid.
     */
    private final long waitingTime = 15;
    /**
     * Runs the delayed re-enabling of the digits after a lockout. It is cleared in onDestroy so
     * the runnable does not fire after the activity is gone.
     */
    private final Handler unlockHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.logScreen(AnalyticsScreenName.LOGIN_PIN_CHECK.getName(), this);
        setContentView(R.layout.login_pin_check_activity);

        pinCodeView = (PinCodeView) findViewById(R.id.pincodeview);
        pinCodeView.setOnPinCodeCompleteListener(this);

        // Only the returned user is used, to decide what the title shows.
        User user = ApiManager.getInstance().getAuthDAO().getUserDetails(null, null, this);

        findViewById(R.id.forgotPin).setOnClickListener(this);

        if (user != null && !TextUtils.isEmpty(user.getFirstName())) {
            ((TextView) (findViewById(R.id.title))).setText(user.getFullName());
        } else {
            findViewById(R.id.title).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A count below 1 means every attempt has been used, so the lockout is checked.
        if (MOSettingManager.getInstance(this).getUserSharedPreference().getInt("count", 3) < 1) {
            long attemptTime = MOSettingManager.getInstance(this).getUserSharedPreference().getLong("time", 0);
            long now = System.currentTimeMillis();
            // Whole minutes since the epoch are compared. Example: lockout stored at minute 100,
            // now minute 104, so 15 - 4 = 11 minutes remain, and the digits unlock after 11
            // minutes.
            long remainingWait = waitingTime - (TimeUnit.MILLISECONDS.toMinutes(now) - TimeUnit.MILLISECONDS.toMinutes(attemptTime));
            if (remainingWait > 0) {
                pinCodeView.setDigitsFocusable(false);

                // Drops any runnable posted by an earlier resume, so repeated resumes do not stack
                // unlock callbacks.
                unlockHandler.removeCallbacksAndMessages(null);
                unlockHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pinCodeView.setDigitsFocusableInTouchMode(true);
                        pinCodeView.requestFocusOnFirstDigit();
                    }
                }, TimeUnit.MINUTES.toMillis(remainingWait));

                onError(getResources().getString(R.string.pincodeerrormessageblock, remainingWait));
            }
        }
    }

    @Override
    protected void onDestroy() {
        unlockHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPinCodeComplete(String pinCode) {
        // isAttemptValid either refuses the entry during a lockout (and starts verification) or
        // clears an expired lockout before this attempt is counted.
        if (isAttemptValid()) {
            int count = MOSettingManager.getInstance(this).getUserSharedPreference().getInt("count", 3);
            String pinCodeStored = MOSettingManager.getInstance(this).getUserSharedPreference().getString("pinCodeIssue", null);
            // The count is read after isAttemptValid, so an expired lockout has already been reset
            // to 3 here.
            if (count > 0 && TextUtils.equals(pinCode, pinCodeStored)){
                setResult(RESULT_OK);

                // A correct PIN restores the full 3 attempts and clears the lockout time.
                MOSettingManager.getInstance(this).getUserSharedPreference().edit().putInt("count", 3).commit();
                MOSettingManager.getInstance(this).getUserSharedPreference().edit().putLong("time", 0).commit();

                finish();
            } else {
                pinCodeView.resetDigit();
                // Example: a count of 3 becomes 2, which is stored and shown in the message. A
                // count of 1 falls to the else branch, where 0 is stored along with the current
                // time and verification starts.
                if (count > 1) {
                    count = count - 1;
                    onError(getResources().getString(R.string.pincodeerrormessage, count));
                    MOSettingManager.getInstance(this).getUserSharedPreference().edit().putInt("count", count).commit();
                } else {
                    count = count - 1;
                    MOSettingManager.getInstance(this).getUserSharedPreference().edit().putLong("time", System.currentTimeMillis()).commit();
                    MOSettingManager.getInstance(this).getUserSharedPreference().edit().putInt("count", count).commit();

                    verifyAccount(getResources().getString(R.string.pincodeerrormessageemail));

                }
            }
        }
    }


    /**
     * Returns false only while a lockout is active. Example: locked at t, then 10 minutes later
     * 600000 ms < 900000 ms, so the attempt is refused. After 15 minutes, both counters are reset
     * and it returns true.
     */
    private boolean isAttemptValid() {

        if (MOSettingManager.getInstance(this).getUserSharedPreference().getInt("count", 3) < 1) {
            long attemptTime = MOSettingManager.getInstance(this).getUserSharedPreference().getLong("time", 0);
            long now = System.currentTimeMillis();
            if (now - attemptTime < TimeUnit.MINUTES.toMillis(waitingTime)) {
                pinCodeView.resetDigit();
                verifyAccount(getResources().getString(R.string.pincodeerrormessageemail));
                return false;
            } else {
                MOSettingManager.getInstance(this).getUserSharedPreference().edit().putInt("count", 3).commit();
                MOSettingManager.getInstance(this).getUserSharedPreference().edit().putLong("time", 0).commit();
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        // The forgot-PIN link starts verification with no error message.
        verifyAccount(null);
    }

    /**
     * Shows progress and asks MyOrder to resend a verification code for the current user name. On
     * success it opens the verification screen for request 1111 and sets "reSetPinCodeIssue". On
     * failure it shows the error message.
     */
    private void verifyAccount(final String errorMessage) {
        showProgressDialog();
        MyOrder.getInstance().resendVerificationCode(MyOrder.getInstance().getUserName(), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                dismissProgressDialog();
                Intent intent = new Intent(LoginPinCheckActivity.this, MORegisterVerificationActivity.class);
                if (!TextUtils.isEmpty(errorMessage)) {
                    intent.putExtra("errorMessage", errorMessage);
                }
                MOSettingManager.getInstance(LoginPinCheckActivity.this).getUserSharedPreference().edit().putBoolean("reSetPinCodeIssue", true).commit();
                startActivityForResult(intent, 1111);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                onError(error.getMessage());
            }
        }, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled verification or PIN setup leaves the count and lockout untouched.
        if (resultCode != RESULT_OK) return;

        // After verification, the attempts and reset flag are cleared and the user must choose a
        // new PIN.
        if (requestCode == 1111) {
            SharedPreferences.Editor editor = MOSettingManager.getInstance(this).getUserSharedPreference().edit();
            editor.putInt("count",3);
            editor.putLong("time", 0);
            editor.putBoolean("reSetPinCodeIssue",false);
            editor.apply();

            startActivityForResult(new Intent(this, SetPinCodeActivity.class), 2222);
        } else if (requestCode == 2222) {
            // A new PIN counts as a successful check for the caller.
            setResult(RESULT_OK);

            SharedPreferences.Editor editor = MOSettingManager.getInstance(this).getUserSharedPreference().edit();
            editor.putInt("count",3);
            editor.putLong("time", 0);
            editor.putBoolean("reSetPinCodeIssue",false);
            editor.apply();

            finish();
        }
    }
}
