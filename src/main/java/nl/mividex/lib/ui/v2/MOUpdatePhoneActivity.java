/*
 * Two-step screen for changing and verifying the user's phone number. The typed number is sent
 * through updatePhoneOREmail; on success the verification view slides in, and the code is sent
 * together with the number in the field through updateRegistration, finishing with RESULT_OK. If
 * MyOrder already holds a phone number, the screen opens directly on the verification step with
 * that number filled in. Back moves from verification to phone entry before leaving, and every
 * click is dispatched by view id in onClick, with the resend button handled by its last branch.
 */
package nl.mividex.lib.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.model.MOSessionUpdate;
import nl.mividex.lib.model.MOUpdateLoginDetail;
import nl.mividex.lib.utils.MOAnimationUtils;

/**
 * This activity is used to update and verify phone number.
 *
 */
public class MOUpdatePhoneActivity  extends MOBaseActivity implements View.OnClickListener{
    private EditText phoneNumber;
    private EditText verificationCode;
    /**
     * back() reads the verification view's visibility to tell which step is showing.
     */
    private View phoneView, verificationView;
    /**
     * Visible only on the verification step; back() sets it to INVISIBLE when returning to phone
     * entry.
     */
    private View backView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mo_update_phone_activity);

        phoneView = findViewById(R.id.phone_view);
        verificationView=findViewById(R.id.verification_view);
        phoneNumber = (EditText) findViewById(R.id.phone_number);
        verificationCode = (EditText) findViewById(R.id.verification_code);
        // The resend id has no explicit branch in onClick, so it reaches the final else.
        findViewById(R.id.resendVerificationCode).setOnClickListener(this);
        backView=findViewById(R.id.back);
        backView.setOnClickListener(this);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.submit_step1).setOnClickListener(this);
        findViewById(R.id.verify).setOnClickListener(this);

        // A stored number skips the entry step: the field is prefilled, and stepping back shows
        // phone entry with that number still in it.
        if(!TextUtils.isEmpty(MyOrder.getInstance().getPhoneNumber())){
            phoneNumber.setText(MyOrder.getInstance().getPhoneNumber());
            phoneView.setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
            verificationView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Home and icon reuse onBackPressed, so the toolbar also steps back one screen first.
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
     * This method validates phone and update phone number in myorder profile.
     */
    public void savePhoneNumber(View view) {
        // Only an empty field is rejected; the number is sent as typed.
        if (TextUtils.isEmpty(phoneNumber.getText().toString())) {
            onError(getResources().getString(R.string.phonerequired));
            hideSoftInput();
        } else {
            showProgressDialog();
            // On success the verification view slides in and the phone entry view is hidden.
            MyOrder.getInstance().updatePhoneOREmail(phoneNumber.getText().toString(),new Response.Listener<MOUpdateLoginDetail>() {
                                                         @Override
                                                         public void onResponse(MOUpdateLoginDetail response) {
                                                             dismissProgressDialog();
                                                             MOAnimationUtils.translateViewFromRightToLeft(verificationView);
                                                             phoneView.setVisibility(View.GONE);
                                                             backView.setVisibility(View.VISIBLE);
                                                         }
                                                     }, new Response.ErrorListener() {
                                                         @Override
                                                         public void onErrorResponse(VolleyError error) {
                                                             dismissProgressDialog();
                                                             onError(error.getMessage());
                                                         }
                                                     },
                    MOUpdatePhoneActivity.this);
        }
    }

    /**
     * This method verifies the phone number.
     */
    public void verifyPhone(View view) {
        // The keyboard is closed before validation, so it closes in both the error and the request
        // case.
        hideSoftInput();
        if (TextUtils.isEmpty(verificationCode.getText().toString())) {
            onError(getResources().getString(R.string.verificationcodeincorrect));
        } else {
            showProgressDialog();
            // The number comes from the field. If the screen opened prefilled and the user changed
            // nothing, that is the stored number.
            MyOrder.getInstance().updateRegistration(verificationCode.getText().toString(), phoneNumber.getText().toString(), new Response.Listener<MOSessionUpdate>() {
                        @Override
                        public void onResponse(MOSessionUpdate response) {
                            dismissProgressDialog();
                            // RESULT_OK signals a verified number; closing or backing out leaves
                            // the default result.
                            setResult(Activity.RESULT_OK);
                            MOUpdatePhoneActivity.this.finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            dismissProgressDialog();
                            onError(error.getMessage());
                        }
                    }, MOUpdatePhoneActivity.this);

        }
    }

    /**
     * This method closes the activity.
     */
    public void close(View view){
        // Calls the superclass directly, skipping back(), so the screen closes from either step.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through back(), so the verification step returns to phone
        // entry first.
        back(null);
    }

    public void back(View v) {
        // Verification visible means step two: return to phone entry; otherwise leave the screen.
        if(verificationView.getVisibility()==View.VISIBLE) {
            MOAnimationUtils.translateViewFromLeft(phoneView);
            verificationView.setVisibility(View.GONE);
            backView.setVisibility(View.INVISIBLE);
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.back){
            back(v);
        }else if(v.getId()==R.id.close){
            close(v);
        }else if(v.getId()==R.id.submit_step1){
            savePhoneNumber(v);
        }else if(v.getId()==R.id.verify){
            verifyPhone(v);
        }else {
            final String phone;
            // Resends to the typed number if there is one, otherwise to the number stored in
            // MyOrder.
            if(!TextUtils.isEmpty(phoneNumber.getText().toString()))
                phone=phoneNumber.getText().toString();
            else
                phone=MyOrder.getInstance().getPhoneNumber();

            // The dialog is shown before the request and closed in both listeners; a successful
            // resend changes no views.
            showProgressDialog();
            MyOrder.getInstance().resendVerificationCode(phone, new Response.Listener<MOSession>() {
                        @Override
                        public void onResponse(MOSession response) {
                            dismissProgressDialog();

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            onError(error.getMessage());
                        }
                    },
                    MOUpdatePhoneActivity.this);
        }
    }
}
