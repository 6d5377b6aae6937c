/*
 * Lets a newly registered user confirm the account with a code. The layout shows a confirmation
 * message built from the user name and has two buttons, one to verify and one to resend. Verify
 * rejects empty input locally, then sends the code with the stored email address; on success it
 * sets the hosting activity's result to OK and backs out. Resend asks for a new code for the same
 * address. Each request shows a progress dialog first, and both its success and error listeners
 * dismiss it.
 */
package nl.mividex.lib.ui.v2.register;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MOAnalyticsScreenName;


public class MORegisterVerificationFragment extends MyOrderFragment {

    /**
     * Set in onCreateView; verify reads it and is only reached from the click listener created
     * there, so it is set by then.
     */
    private EditText verificationCode;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mo_verification_fragment, container, false);
        verificationCode = (EditText) view.findViewById(R.id.verification_code);
        view.findViewById(R.id.verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verify();
            }
        });
        view.findViewById(R.id.resendVerificationCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();
                // The response object is ignored. Success only closes the dialog and shows no
                // message.
                MyOrder.getInstance().resendVerificationCode(MyOrder.getInstance().getEmailAddress(), new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                dismissProgressDialog();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissProgressDialog();
                                showError(error.getMessage());
                            }
                        },

                        getActivity());
            }
        });
        ((TextView) view.findViewById(R.id.login_confirm_message_text)).setText(getString(R.string.loginconfirmmessage,MyOrder.getInstance().getUserName()));
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen logs the screen name again.
        logScreenName(MOAnalyticsScreenName.REGISTER_VERIFICATION.getName());
    }

    private void verify(){
        // Only empty input is caught here, and it gets the "incorrect" message. Any non-empty text
        // is sent, and the server decides whether the code is right.
        if (TextUtils.isEmpty(verificationCode.getText())){
            showError(getResources().getString(R.string.verificationcodeincorrect));
            return;
        }
        showProgressDialog();
        MyOrder.getInstance().verifyRegistration(verificationCode.getText().toString(), MyOrder.getInstance().getEmailAddress(), new Response.Listener<MOSession>() {
                    @Override
                    public void onResponse(MOSession response) {
                        dismissProgressDialog();
                        // The result is set before leaving so an activity that started this one
                        // for a result receives RESULT_OK.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().onBackPressed();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showError(error.getMessage());
                    }
                },

                getActivity());
    }
}
