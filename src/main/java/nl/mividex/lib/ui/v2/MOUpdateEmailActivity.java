/*
 * Two-step screen for changing the user's email address. The entered address is sent through
 * updatePhoneOREmail; on success the verification view slides in, and the typed code is checked
 * against the email address MyOrder currently holds. A successful check ends the screen with
 * RESULT_OK. Whether the verification view is visible is the only step state: back steps from
 * verification to email entry, and leaves the screen only from the first step. All clicks go
 * through onClick by view id, and the resend button falls to its last branch.
 */
package nl.mividex.lib.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.model.MOUpdateLoginDetail;
import nl.mividex.lib.utils.MOAnimationUtils;

/**
 * This activity is used for update user email address.
 *
 */
public class MOUpdateEmailActivity  extends MOBaseActivity implements View.OnClickListener{
    /**
     * back() reads the verification view's visibility to tell which step is showing.
     */
    private View emailView, verificationView;
    private EditText emailAddress;
    private EditText verificationCode;
    /**
     * Visible only while the verification step is showing; set back to INVISIBLE on returning to
     * email entry.
     */
    private View backView;
    /** This is the key to handle the text to be displayed in the message text of the Email Screen. */
    public static final String EMAIL_INFO_TEXT = "EMAIL_INFO_TEXT";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mo_update_email_activity);

        emailView = findViewById(R.id.email_view);
        verificationView=findViewById(R.id.verification_view);
        emailAddress = (EditText) findViewById(R.id.emailAddress);
        verificationCode = (EditText) findViewById(R.id.verification_code);
        backView = findViewById(R.id.back);
        // The resend id matches none of the explicit branches in onClick, so it reaches the final
        // else that resends the code.
        findViewById(R.id.resendVerificationCode).setOnClickListener(this);

        // The caller's text replaces the layout's message only when the extra is present and
        // non-empty.
        if (getIntent() != null && ! TextUtils.isEmpty(getIntent().getStringExtra(EMAIL_INFO_TEXT)))
            ((TextView) findViewById(R.id.auth_message_text)).setText(getIntent().getStringExtra(EMAIL_INFO_TEXT));

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.submit_step1).setOnClickListener(this);
        findViewById(R.id.verify).setOnClickListener(this);

    }


    /**
     * Home and icon go through onBackPressed, so the toolbar steps back the same way the system
     * back key does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
            case android.R.id.icon:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * This method validates the email address and save it for the current user
     */
    public void saveEmailAddress(View view) {
        // Only an empty value is rejected here; the address is sent as typed.
        final String email=emailAddress.getText().toString();
        if (TextUtils.isEmpty(email)) {
            onError(getResources().getString(R.string.emailvalidation));
            hideSoftInput();
        } else {
            showProgressDialog();
            // On success the message is rebuilt from R.string.authmessage with the entered email,
            // then the verification view slides in over the hidden email view.
            MyOrder.getInstance().updatePhoneOREmail(email,new Response.Listener<MOUpdateLoginDetail>() {
                                                         @Override
                                                         public void onResponse(MOUpdateLoginDetail response) {
                                                             ((TextView) findViewById(R.id.auth_message_text)).setText(getString(R.string.authmessage, email));
                                                             dismissProgressDialog();
                                                             MOAnimationUtils.translateViewFromRightToLeft(verificationView);
                                                             emailView.setVisibility(View.GONE);
                                                             backView.setVisibility(View.VISIBLE);
                                                         }
                                                     }, new Response.ErrorListener() {
                                                         @Override
                                                         public void onErrorResponse(VolleyError error) {
                                                             dismissProgressDialog();
                                                             onError(error.getMessage());
                                                         }
                                                     },
                    MOUpdateEmailActivity.this);
        }
    }

    /**
     *  This method calls once user enters verification code
     */
    public void verifyEmail(View view) {
        // The keyboard is hidden before validating, so it closes in both the error and the request
        // case.
        hideSoftInput();
        if (TextUtils.isEmpty(verificationCode.getText().toString())) {
            onError(getResources().getString(R.string.verificationcodeincorrect));
        } else {
            showProgressDialog();
            // The code is verified against the email address stored in MyOrder, not the text in
            // the field.
            MyOrder.getInstance().verifyRegistration(verificationCode.getText().toString(), MyOrder.getInstance().getEmailAddress(), new Response.Listener<MOSession>() {
                        @Override
                        public void onResponse(MOSession response) {
                            dismissProgressDialog();
                            // RESULT_OK tells the caller the new address was verified; any other
                            // exit leaves the default result.
                            setResult(Activity.RESULT_OK);
                            MOUpdateEmailActivity.this.finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            onError(error.getMessage());
                        }
                    }, MOUpdateEmailActivity.this);

        }
    }

    /**
     * This method closes the activity
     */
    public void close(View view){
        // Calls the superclass directly, skipping back(), so the screen closes from either step.
        super.onBackPressed();
    }


    @Override
    public void onBackPressed() {
        // Routes the system back key through the step logic in back().
        back(null);



    }

    public void back(View v) {
        // From the verification step this returns to email entry; from email entry it leaves the
        // screen.
        if(verificationView.getVisibility()==View.VISIBLE) {
            MOAnimationUtils.translateViewFromLeft(emailView);
            verificationView.setVisibility(View.GONE);
            backView.setVisibility(View.INVISIBLE);
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.close){
            close(v);
        }else if(v.getId()==R.id.back){
            back(v);
        }else if(v.getId()==R.id.submit_step1){
            saveEmailAddress(v);
        }else if(v.getId()==R.id.verify){
            verifyEmail(v);
        }else {
            final String email;
            // Resends to the typed address when there is one, otherwise to the address stored in
            // MyOrder.
            if(!TextUtils.isEmpty(emailAddress.getText().toString()))
                email=emailAddress.getText().toString();
            else
                email=MyOrder.getInstance().getEmailAddress();

            // On success only the email view is hidden; the verification view's visibility is not
            // changed here.
            MyOrder.getInstance().resendVerificationCode(email, new Response.Listener<MOSession>() {
                        @Override
                        public void onResponse(MOSession response) {
                            dismissProgressDialog();
                            emailView.setVisibility(View.GONE);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            onError(error.getMessage());
                        }
                    },
                    MOUpdateEmailActivity.this);
        }
    }
}
