/*
 * Shows a three-step sign-up screen (email, then first and last name, then terms) and registers
 * the user through MyOrder, with Facebook login as an alternative when it is enabled. The step
 * views are shown and hidden in place, and step1 skips ahead past any step whose input is already
 * complete. register may first send the user to MOWalletMigrationActivity to confirm declining the
 * wallet terms, then calls MyOrder.register. For ONEWAY registration it waits for
 * MORegisterVerificationActivity before finishing, and onActivityResult joins these flows and
 * hands the session back to the caller in the result intent.
 */
package nl.mividex.lib.ui.v2.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.configuration.RegistrationType;
import nl.mividex.lib.error.MOErrorTypeEnum;
import nl.mividex.lib.http.utils.MOErrorResponse;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.model.MOToken;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletMigrationActivity;
import nl.mividex.lib.utils.MOAnalyticsScreenName;
import nl.mividex.lib.utils.MOAnimationUtils;
import nl.mividex.lib.utils.MyOrderUtils;

public class MORegisterActivity extends MOBaseActivity implements View.OnClickListener {

    // region: constants

    private static final int REQUEST_TO_CONFIRM_WIRECARD_REJECTION = 1;
    /**
     * Request code for MORegisterVerificationActivity, started after a ONEWAY registration
     * succeeds; it sits next to the rejection confirmation code so the onActivityResult switch can
     * tell the two apart.
     */
    private static final int REQUEST_TO_VERIFY_ACCOUNT = 2;

    // endregion

    // region: fields

    private View step1, step2, step3, backView;
    private EditText userName, firstName, lastName;
    /**
     * Set once the user confirms in MOWalletMigrationActivity that they decline the wallet terms,
     * so register can skip that prompt; reset to false in onCreate.
     */
    private boolean confirmedWirecardRejection;
    private CheckBox newsletterCheckBox, myorderTermsCheckBox, wirecardTermsCheckBox;
    private TextView myorderTermsTextView, wirecardTermsTextView, privacyTextView;
    /**
     * Both Facebook fields are created only when Facebook login is enabled; the button stays null
     * otherwise, which onActivityResult checks before forwarding.
     */
    private LoginButton mFacebookLoginButton;
    private CallbackManager mFacebookCallbackManager;
    /**
     * Session from the last successful register call, kept so it can be returned after the
     * verification activity finishes; cleared at the start of each attempt and on error.
     */
    private MOSession receivedMOSession;

    // endregion

    /* BaseActivity call back */

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics are optional: the screen name is logged only when a listener is set.
        if (MyOrder.getInstance().getPaymentAnalyticsListener() != null) {
            MyOrder.getInstance().getPaymentAnalyticsListener().logScreenName(MOAnalyticsScreenName.REGISTER.getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_activity);

        confirmedWirecardRejection = false;

        step1 = findViewById(R.id.step1);
        step2 = findViewById(R.id.step2);
        step3 = findViewById(R.id.step3);
        backView = findViewById(R.id.back);

        myorderTermsCheckBox = (CheckBox) findViewById(R.id.myorderTermsSwitch);
        wirecardTermsCheckBox = (CheckBox) findViewById(R.id.wirecardTermsSwitch);
        newsletterCheckBox = (CheckBox) findViewById(R.id.newsLetter);

        userName = (EditText) findViewById(R.id.user_name);
        firstName = (EditText) findViewById(R.id.first_name);
        lastName = (EditText) findViewById(R.id.last_name);

        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.submit_step1).setOnClickListener(this);
        findViewById(R.id.submit_step2).setOnClickListener(this);
        findViewById(R.id.submit_step3).setOnClickListener(this);

        myorderTermsTextView = (TextView) findViewById(R.id.myorderTermsLabel);
        myorderTermsTextView.setText(MyOrderUtils.spannableStringBuilderWithMyOrderTerms(this));
        myorderTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The wallet terms row appears only when the wallet provider is configured; otherwise its
        // layout is hidden and wirecardTermsTextView stays null.
        if (MyOrder.getInstance().isPaymentProviderConfigured(PaymentProviderType.WALLET.getType())) {
            wirecardTermsTextView = (TextView) findViewById(R.id.wirecardTermsLabel);
            wirecardTermsTextView.setText(MyOrderUtils.spannableStringBuilderWithWirecardTerms(this));
            wirecardTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            findViewById(R.id.wirecardTermsLayout).setVisibility(View.GONE);
        }

        privacyTextView = (TextView) findViewById(R.id.privacyLabel);
        privacyTextView.setText(MyOrderUtils.spannableStringBuilderWithExternalLinks(this, getString(R.string.myorderprivacytext), getString(R.string.privacyhyperlink), "https://www.payments.example/privacy_policy"));
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        if (MyOrder.getInstance().isEnableFacebookLogin()) {
            findViewById(R.id.orLayout).setVisibility(View.VISIBLE);
            TextView fbterms = (TextView) findViewById(R.id.fbterms);
            fbterms.setText(MyOrderUtils.spannableStringBuilderWithFbTerms(this));
            fbterms.setMovementMethod(LinkMovementMethod.getInstance());

            mFacebookLoginButton = (LoginButton) findViewById(R.id.login_button);
            mFacebookLoginButton.setReadPermissions("email", "public_profile", "user_friends");
            mFacebookCallbackManager = CallbackManager.Factory.create();
            mFacebookLoginButton.setVisibility(View.VISIBLE);

            mFacebookLoginButton.registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    // If the user declined any requested permission, the Facebook session is
                    // logged out and an error is shown instead of logging in.
                    if (loginResult.getRecentlyDeniedPermissions() != null && loginResult.getRecentlyDeniedPermissions().size() > 0) {
                        LoginManager.getInstance().logOut();
                        MORegisterActivity.this.onError(getString(R.string.fbgrantpermissionserror));
                    } else {
                        // The Facebook access token is exchanged for a MyOrder token; on success
                        // the launching intent is returned with RESULT_OK and the screen closes.
                        MyOrder.getInstance().loginWithFacebookToken(loginResult.getAccessToken().getToken(), new Response.Listener<MOToken>() {
                            @Override
                            public void onResponse(MOToken response) {
                                MORegisterActivity.this.setResult(RESULT_OK, getIntent());
                                MORegisterActivity.this.finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                MORegisterActivity.this.onError(error.getMessage());
                            }
                        }, MORegisterActivity.this);
                    }
                }

                @Override
                public void onCancel() {
                    /* do nothing */
                }

                @Override
                public void onError(FacebookException error) {
                    MORegisterActivity.this.onError(error.getMessage());
                }
            });
        }
    }

    /* Button callbacks*/

    public void step1(View v) {
        // Checks run top to bottom: a missing email stops here, missing names open step 2,
        // unticked terms open step 3, and only a complete form registers directly. For example,
        // with email and names filled but a terms box unticked, step 2 is skipped and step 3 is
        // shown.
        hideSoftInput();

        if (TextUtils.isEmpty(userName.getText().toString())) {
            onError(getResources().getString(R.string.enteremail));
        } else if (TextUtils.isEmpty(firstName.getText().toString()) || TextUtils.isEmpty(lastName.getText().toString())) {
            // Step 2 slides in while step 1, the privacy text and the divider are hidden; the back
            // view becomes visible so back() can return to step 1.
            MOAnimationUtils.translateViewFromRightToLeft(step2);
            step1.setVisibility(View.GONE);
            privacyTextView.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
        } else if (!myorderTermsCheckBox.isChecked() || !wirecardTermsCheckBox.isChecked()) {
            // Goes straight from step 1 to step 3 because the names are already filled; the back
            // view is left unchanged here.
            step1.setVisibility(View.GONE);
            privacyTextView.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
            MOAnimationUtils.translateViewFromRightToLeft(step3);
        } else {
            // the fields are filled and the terms are accepted
            register();
        }
    }

    public void step2(View v) {
        hideSoftInput();

        // Both names are required; an empty one shows an error and keeps step 2 open.
        if (TextUtils.isEmpty(firstName.getText().toString()) || TextUtils.isEmpty(lastName.getText().toString())) {
            onError(getResources().getString(R.string.lblrequiredfield));
        } else {
            step2.setVisibility(View.GONE);
            MOAnimationUtils.translateViewFromRightToLeft(step3);
        }
    }

    public void step3(View v) {
        // Only the MyOrder terms are required here; declining the wallet terms is handled inside
        // register().
        if (!myorderTermsCheckBox.isChecked()) {
            onError(getResources().getString(R.string.accepttermsconditions));
        } else {
            hideSoftInput();
            register();
        }
    }

    public void register() {
        // Cleared first so a session from an earlier attempt is not returned after this one.
        receivedMOSession = null;
        MyOrder myOrder = MyOrder.getInstance();
        // With the wallet provider configured and its terms unticked, the user must first confirm
        // the rejection in MOWalletMigrationActivity. On RESULT_OK, onActivityResult sets
        // confirmedWirecardRejection and calls register again, which then passes this check; any
        // other result leaves the user on this screen.
        if (myOrder.isPaymentProviderConfigured(PaymentProviderType.WALLET.getType()) && !confirmedWirecardRejection && !wirecardTermsCheckBox.isChecked()) {
            startActivityForResult(new Intent(this, MOWalletMigrationActivity.class).putExtra("EXTRA_USER_IS_CONFIRMING_REJECTION", true), REQUEST_TO_CONFIRM_WIRECARD_REJECTION);
        } else {
            showProgressDialog();
            // The wallet terms and newsletter choices are sent along with the email and names; the
            // fourth argument is passed as null.
            MyOrder.getInstance().register(userName.getText().toString(), firstName.getText().toString(), lastName.getText().toString(), null, wirecardTermsCheckBox.isChecked(), newsletterCheckBox.isChecked(), new Response.Listener<MOSession>() {
                @Override
                public void onResponse(MOSession response) {

                    receivedMOSession = response;
                    // For ONEWAY registration the progress dialog stays up and the result waits
                    // for MORegisterVerificationActivity; onActivityResult then returns the
                    // session stored in receivedMOSession.
                    if (myOrder.getConfiguredRegistrationType() == RegistrationType.ONEWAY) {
                        Intent intent = new Intent(MORegisterActivity.this, MORegisterVerificationActivity.class);
                        startActivityForResult(intent, REQUEST_TO_VERIFY_ACCOUNT);
                    } else {
                        dismissProgressDialog();
                        // The session is put into the launching intent so the caller reads it from
                        // the result.
                        getIntent().putExtra(MOSession.class.getName(), response);
                        setResult(RESULT_OK, getIntent());

                        if (wirecardTermsCheckBox.isChecked()) {
                            onSuccess(getString(R.string.smartwalletcreatedsuccess), true);
                        }
                        MORegisterActivity.this.finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    receivedMOSession = null;
                    dismissProgressDialog();
                    onError(error.getMessage());
                    // Only username-taken and email errors reset the form to step 1 so the email
                    // can be changed; after any other error the current step stays on screen below
                    // the message.
                    if (error instanceof MOErrorResponse) {
                        MOErrorResponse errorResponse = (MOErrorResponse) error;
                        if (!TextUtils.isEmpty(errorResponse.getType())) {
                            MOErrorTypeEnum errorType = MOErrorTypeEnum.fromName(errorResponse.getType());
                            if (errorType != null && (errorType.equals(MOErrorTypeEnum.USERNAMEALREADYEXISTSERROR) ||
                                    errorType.equals(MOErrorTypeEnum.EMAIL_ERROR))) {
                                step3.setVisibility(View.GONE);
                                step2.setVisibility(View.GONE);
                                backView.setVisibility(View.INVISIBLE);
                                MOAnimationUtils.translateViewFromLeft(MORegisterActivity.this.step1);
                                privacyTextView.setVisibility(View.VISIBLE);
                                findViewById(R.id.divider).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }, this);
        }
    }

    public void close(View v) {
        // Calls the superclass back behaviour directly, bypassing the step-by-step back() that
        // this class puts on onBackPressed.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The system back key steps through the form instead of leaving at once.
        back(null);
    }

    public void back(View v) {
        // Step 2 returns to step 1, and step 3 returns to step 2 even when step 2 was skipped from
        // step 1; on step 1 the screen is left.
        if (step2.getVisibility() == View.VISIBLE) {
            MOAnimationUtils.translateViewFromLeft(step1);
            privacyTextView.setVisibility(View.VISIBLE);
            findViewById(R.id.divider).setVisibility(View.VISIBLE);
            step2.setVisibility(View.GONE);
            backView.setVisibility(View.INVISIBLE);
        } else if (step3.getVisibility() == View.VISIBLE) {
            MOAnimationUtils.translateViewFromLeft(step2);
            step3.setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            back(view);
        } else if (view.getId() == R.id.close) {
            close(view);
        } else if (view.getId() == R.id.submit_step1) {
            step1(view);
        } else if (view.getId() == R.id.submit_step2) {
            step2(view);
        } else if (view.getId() == R.id.submit_step3) {
            step3(view);
        } else {
            // R.id.login is the only other view given this listener in onCreate, so this branch
            // opens the configured login activity and closes registration.
            startActivity(new Intent(this, MyOrder.getInstance().getLoginActivity()));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook login results are forwarded to the SDK's callback manager so the callback
        // registered in onCreate fires; the switch below handles this activity's own request
        // codes.
        if (mFacebookLoginButton != null && requestCode == mFacebookLoginButton.getRequestCode()) {
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case REQUEST_TO_CONFIRM_WIRECARD_REJECTION: {
                if (resultCode == RESULT_OK) {
                    confirmedWirecardRejection = true;
                    register();
                }
                break;
            }
            case REQUEST_TO_VERIFY_ACCOUNT: {
                // The stored session and the verification result code are passed on to the caller,
                // and the screen finishes whatever that result is.
                getIntent().putExtra(MOSession.class.getName(), receivedMOSession);
                setResult(resultCode, getIntent());

                if (resultCode == RESULT_OK && wirecardTermsCheckBox.isChecked()) {
                    onSuccess(getString(R.string.smartwalletcreatedsuccess), true);
                }

                finish();
                break;
            }
        }
    }
}
