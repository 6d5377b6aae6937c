/*
 * Verification screen where the user enters the code sent to the stored username. verify() checks
 * the code with login for an email, or with verifyPhone otherwise, keeps the returned session,
 * then refreshes wallets. Once wallets load, the session is placed on the host's intent under
 * MOSession's class name. The host is then told MIGRATE_WALLET when isPrimaryWalletMinitix() is
 * true, and FINISH_LOGIN otherwise. A wallet load failure still finishes login.
 */
package nl.mividex.lib.ui.v2.login;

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
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.model.MOToken;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MOAnalyticsScreenName;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class MOLoginVerificationFragment extends MyOrderFragment implements View.OnClickListener {
    /**
     * Host activity, set in onAttach; it receives MIGRATE_WALLET or FINISH_LOGIN.
     */
    private OnFragmentStateChangeListener mCallback;

    private EditText verificationCode;

    /**
     * Session from a successful code check. Once it is set, later verify calls skip the code check
     * and only retry the wallet load; nothing here clears it.
     */
    private MOSession verifiedSession;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mo_verification_fragment, container, false);

        verificationCode = (EditText) view.findViewById(R.id.verification_code);
        view.findViewById(R.id.resendVerificationCode).setOnClickListener(this);
        view.findViewById(R.id.verify).setOnClickListener(this);

        TextView loginMessageText = (TextView) view.findViewById(R.id.login_confirm_message_text);
        // Shows the username stored by the username screen's preLogin.
        loginMessageText.setText(getString(R.string.loginconfirmmessage, MyOrder.getInstance().getUserName()));
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnFragmentStateChangeListener) {
            mCallback = (OnFragmentStateChangeListener)activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
        }

        // Logged on attach rather than on resume, so once per attach.
        logScreenName(MOAnalyticsScreenName.LOGIN_PIN_CODE.getName());
    }

    /**
     * The progress dialog shown here is closed by whichever callback ends the request: the code
     * check's error listener or one of verifyWallets' listeners.
     */
    private void verify() {
        showProgressDialog();

        if (verifiedSession != null) {
            verifyWallets();
        } else {
            // Same "@" rule as the username screen, so an email goes to login and a phone number
            // to verifyPhone.
            if (MyOrder.getInstance().getUserName().contains("@")) {
                // The code is sent as typed, without trimming.
                MyOrder.getInstance().login(MyOrder.getInstance().getUserName(), verificationCode.getText().toString(), new Response.Listener<MOSession>() {
                    @Override
                    public void onResponse(MOSession session) {
                        verifiedSession = session;
                        verifyWallets();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showError(error.getMessage());
                    }
                }, getActivity());
            }
            else {
                MyOrder.getInstance().verifyPhone(MyOrder.getInstance().getUserName(), verificationCode.getText().toString(), new Response.Listener<MOSession>() {
                    @Override
                    public void onResponse(MOSession session) {
                        verifiedSession = session;
                        verifyWallets();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showError(error.getMessage());
                    }
                }, getActivity());
            }
        }
    }

    private void verifyWallets() {
        // Runs only after verifiedSession is set, so the session put on the intent below is never
        // the unverified one.
        MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
            @Override
            public void onResponse(MOWalletsResponse wallets) {
                dismissProgressDialog();
                // The fragment may be detached by the time the response arrives; then neither the
                // intent nor the state is changed.
                if (getActivity() == null) {
                    return;
                }
                // The key is MOSession's class name. FINISH_LOGIN returns this intent as result
                // data, so the caller reads the session with the same key.
                getActivity().getIntent().putExtra(MOSession.class.getName(), verifiedSession);
                if(MyOrder.getInstance().isPrimaryWalletMinitix()){
                    mCallback.onStateChange(MyOrderStateEnum.MIGRATE_WALLET, false, getArguments());
                }
                else {
                    mCallback.onStateChange(MyOrderStateEnum.FINISH_LOGIN, false, getArguments());

                }

            }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                showError(error.getMessage());
                // A wallet load failure still finishes login, with the verified session on the
                // launching intent as above.
                if (getActivity() != null) {
                    getActivity().getIntent().putExtra(MOSession.class.getName(), verifiedSession);
                }
                mCallback.onStateChange(MyOrderStateEnum.FINISH_LOGIN, false, getArguments());
            }
        }, getActivity());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.resendVerificationCode) {
            showProgressDialog();
            // On success only the dialog closes, and the user stays on this screen to enter the
            // new code.
            MyOrder.getInstance().preLogin(MyOrder.getInstance().getUserName(), new Response.Listener<MOToken>() {
                @Override
                public void onResponse(MOToken token) {
                    dismissProgressDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    if(!TextUtils.isEmpty(error.getMessage())){
                        showError(error.getMessage());
                    }

                }
            }, getActivity());
        }
        else {
            // An empty code is rejected locally and no request is sent. The only other view with
            // this listener is the verify button.
            if (TextUtils.isEmpty(verificationCode.getText())) {
                showError(getString(R.string.verificationcodeincorrect));
            }
            else {
                verify();
            }
        }
    }
}
