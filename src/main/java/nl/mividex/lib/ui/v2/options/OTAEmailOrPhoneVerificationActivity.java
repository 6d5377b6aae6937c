/*
 * Verifies an email address or phone number for the current MyOrder transaction using two panels:
 * one to submit the address and one to enter the confirmation code. Extras set the mode (email
 * unless EXTRA_IS_EMAIL is false), the function name shown in the messages, and whether to start
 * on the code panel. Submitting sends an account-settings update. The reply either finishes with
 * RESULT_OK or shows the code panel and keeps the returned status, whose transaction id
 * confirmCode later sends with the code. The caller learns the outcome through the activity
 * result.
 */
package nl.mividex.lib.ui.v2.options;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOTransactionStatus;
import nl.mividex.lib.model.MOVerify;
import nl.mividex.lib.model.MOWalletSetting;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.paymentprovider.v2.withdraw.MOWithdrawTransaction;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.utils.MyOrderUtils;

public class OTAEmailOrPhoneVerificationActivity extends MOBaseActivity implements View.OnClickListener {
    public static final String EXTRA_IS_EMAIL = "isEmail";
    /**
     * When true, the code panel shows from the start, and back leaves the activity instead of
     * returning to the address panel.
     */
    public static final String EXTRA_CONFIRM_ONLY = "CONFIRM_ONLY";
    public static final String EXTRA_FUNCTION_NAME = "functionalName";
    private EditText email;
    private EditText confirmationCode;
    /**
     * Status from the last address submission; confirmCode prefers its transaction id.
     */
    private MOTransactionStatus status;
    /**
     * Current transaction shared through MyOrder; both the update and the verify requests go
     * through it and dereference it.
     */
    private MOTransaction transaction;
    private boolean isEmail;

    private boolean showConfirmScreenOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_verification_activity);
        email = (EditText) findViewById(R.id.emailView);
        confirmationCode = (EditText) findViewById(R.id.confirmation_code);
        confirmationCode.setHint(R.string.confirmationcode);
        transaction = MyOrder.getInstance().getCurrentTransaction();
        showConfirmScreenOnly = getIntent().getBooleanExtra(EXTRA_CONFIRM_ONLY, false);
        String functionalName = getIntent().getStringExtra(EXTRA_FUNCTION_NAME);
        // Defaults to email mode when the extra is absent.
        isEmail = getIntent().getBooleanExtra(EXTRA_IS_EMAIL, true);
        TextView msg1 = (TextView) findViewById(R.id.msg1);
        TextView msg2 = (TextView) findViewById(R.id.msg2);
        if (functionalName == null) functionalName = "";
        if (!isEmail) {
            msg1.setText(getString(R.string.paymentmobileverificationmsg, functionalName));
            msg2.setText(R.string.paymentmobileverificationconfirmationmsg);
            email.setHint(R.string.paymentmobileverificationfillmobilenumber);
            // Phone mode reuses the email field, with a phone input type and hint.
            email.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            msg1.setText(getString(R.string.paymentemailverificationmsg, functionalName));
            msg2.setText(R.string.fillconfirmationcode);
        }

        findViewById(R.id.close).setOnClickListener(this);
        if (showConfirmScreenOnly) {
            findViewById(R.id.confirmCode).setVisibility(View.VISIBLE);
            findViewById(R.id.sendCode).setVisibility(View.GONE);
        }
        findViewById(R.id.sendVerificationEmail).setOnClickListener(this);
        findViewById(R.id.confirmCodeButton).setOnClickListener(this);
    }

    public void sendVerificationEmail(View v) {
        // An empty entry is always rejected. The email format check applies only in email mode,
        // and both cases show the same email validation message.
        if (TextUtils.isEmpty(email.getText().toString().trim()) || (isEmail && !MyOrderUtils.isValidEmail(email.getText().toString().trim()))) {
            onError(getString(R.string.emailvalidation));
            return;
        }
        if (!isNetworkAvailable()) {
            onError(MyOrder.getInstance().getMoApiConnection().getInternetNotAvailableMessage());
        } else {
            this.showProgressDialog();
            MOWalletSetting setting = new MOWalletSetting();
            // Only the field for the current mode is set on the settings sent to the server.
            if (isEmail)
                setting.setEmail(email.getText().toString().trim());
            else
                setting.setMobileNumber(email.getText().toString().trim());
            transaction.updateAccountSettings(setting, new Response.Listener<MOTransactionStatus>() {
                @Override
                public void onResponse(MOTransactionStatus response) {
                    dismissProgressDialog();
                    status = response;
                    // An empty transaction id means no code is needed, so the activity finishes at
                    // once; otherwise the code panel replaces the address panel.
                    if (TextUtils.isEmpty(status.getTransactionId())) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        findViewById(R.id.confirmCode).setVisibility(View.VISIBLE);
                        findViewById(R.id.sendCode).setVisibility(View.GONE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    onError(error.getMessage());
                }
            }, this);
        }
    }

    @Override
    public void onBackPressed() {
        // On a code panel reached by submitting, back returns to the address panel; in
        // confirm-only mode or on the address panel it leaves normally.
        if (findViewById(R.id.confirmCode).getVisibility() == View.VISIBLE && !showConfirmScreenOnly) {
            findViewById(R.id.confirmCode).setVisibility(View.GONE);
            findViewById(R.id.sendCode).setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    public void confirmCode(View v) {
        if (TextUtils.isEmpty(confirmationCode.getText().toString())) {
            onError(getResources().getString(R.string.verificationcodeincorrect));
            return;
        }
        if (!isNetworkAvailable()) {
            onError(MyOrder.getInstance().getMoApiConnection().getInternetNotAvailableMessage());
        } else {
            this.showProgressDialog();
            MOVerify verify = new MOVerify();

            // After a submission the returned status supplies the id; in confirm-only mode no
            // submission happened, so the transaction's own id is used.
            if (status != null)
                verify.setTransactionId(status.getTransactionId());
            else
                verify.setTransactionId(transaction.getTransactionId());
            verify.setVerifyCode(confirmationCode.getText().toString().trim());
            transaction.verifyAccountUpdate(verify,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            dismissProgressDialog();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            // A withdrawal ends the screen with RESULT_CANCELED and puts the
                            // message under "error"; other transactions show the error and stay
                            // open for another attempt.
                            if (transaction instanceof MOWithdrawTransaction) {
                                Intent data = new Intent();
                                data.putExtra("error", error.getMessage());
                                setResult(RESULT_CANCELED, data);
                                finish();
                            } else {
                                onError(error.getMessage());
                            }
                        }
                    }, this);
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.confirmCodeButton) {
            confirmCode(view);
        } else if (view.getId() == R.id.sendVerificationEmail) {
            sendVerificationEmail(view);
        } else {
            // Any other registered view, which is the close button, finishes without setting a
            // result, and Android then delivers RESULT_CANCELED.
            finish();
        }
    }


}
