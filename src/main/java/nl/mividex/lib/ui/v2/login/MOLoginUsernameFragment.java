/*
 * Username screen that asks the backend to send a login code for the entered identifier, and can
 * also offer Facebook login. Input containing "@" is sent through preLogin as an email, and
 * anything else through loginPhone; on success either way the host is told VERIFY_USERNAME. When
 * enabled in MyOrder, Facebook login exchanges the Facebook access token through
 * loginWithFacebookToken and reports FINISH_LOGIN directly, skipping verification. The host
 * activity must implement OnFragmentStateChangeListener, which onAttach enforces.
 */
package nl.mividex.lib.ui.v2.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.model.MOToken;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOLoginUsernameFragment extends MyOrderFragment implements View.OnClickListener{
    /**
     * The register activity is started through the host activity, so its result lands in
     * MOLoginActivity.onActivityResult, which treats RESULT_OK as a finished login.
     */
    public static final int REQUEST_TO_REGISTER = 0;

    /**
     * Host activity, set in onAttach; it receives every state change from this screen.
     */
    private OnFragmentStateChangeListener mCallback;

    private EditText userName;
    /**
     * Read from the "showHome" argument in onCreate; true when there are no arguments or the key
     * is absent.
     */
    private boolean showHome = true;
    private LoginButton loginButton;
    /**
     * Created only when Facebook login is enabled, and null otherwise.
     */
    private CallbackManager callbackManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        getActivity().getWindow().setWindowAnimations(32);

        userName = (EditText) v.findViewById(R.id.user_name);
        // Prefills the field with the name stored by an earlier preLogin, which stores the trimmed
        // input.
        userName.setText(MyOrder.getInstance().getUserName());
        v.findViewById(R.id.register).setOnClickListener(this);
        v.findViewById(R.id.login_btn_login).setOnClickListener(this);


        if (MyOrder.getInstance().isEnableFacebookLogin()) {
            v.findViewById(R.id.orLayout).setVisibility(View.VISIBLE);
            TextView terms = (TextView) v.findViewById(R.id.fbterms);
            terms.setText(MyOrderUtils.spannableStringBuilderWithFbTerms(getActivity()));
            terms.setMovementMethod(LinkMovementMethod.getInstance());

            loginButton = (LoginButton) v.findViewById(R.id.login_button);
            // If the user denies any of these permissions, onSuccess treats the login as failed.
            loginButton.setReadPermissions("email", "public_profile", "user_friends");
            // Binding the button to this fragment sends the Facebook login result to this
            // fragment's onActivityResult, and from there into callbackManager.
            loginButton.setFragment(this);

            callbackManager = CallbackManager.Factory.create();
            loginButton.setVisibility(View.VISIBLE);

            loginButton.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            if (loginResult.getRecentlyDeniedPermissions() != null && loginResult.getRecentlyDeniedPermissions().size() > 0) {
                                // Clears the Facebook login so that no partial grant stays active,
                                // then reports the error.
                                LoginManager.getInstance().logOut();

                                showError(getString(R.string.fbgrantpermissionserror));
                            } else {
                                // The returned token is not used. Success goes straight to
                                // FINISH_LOGIN without putting a session on the intent.
                                MyOrder.getInstance().loginWithFacebookToken(loginResult.getAccessToken().getToken(), new Response.Listener<MOToken>() {
                                    @Override
                                    public void onResponse(MOToken token) {
                                        mCallback.onStateChange(MyOrderStateEnum.FINISH_LOGIN, false, null);
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        showError(error.getMessage());
                                    }
                                }, getContext());
                            }

                        }
                        @Override
                        public void onCancel() {
                        }
                        @Override
                        public void onError(FacebookException exception) {
                            showError(exception.getMessage());
                        }
                    });
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showHome = getArguments().getBoolean("showHome", true);
        }
    }

    public void preLogin(View v) {

        // When offline, nothing is stored and no dialog is shown.
        if (!isNetworkAvailable()) {
            showError(MyOrder.getInstance().getMoApiConnection().getInternetNotAvailableMessage());
            return;
        }

        MyOrder.getInstance().setUserName(userName.getText().toString().trim());
        showProgressDialog();

        if (MyOrder.getInstance().getUserName().contains("@")) {
            // Email path: asks the backend to send a code for this address.
            MyOrder.getInstance().preLogin(userName.getText().toString().trim(), new Response.Listener<MOToken>() {
                @Override
                public void onResponse(MOToken token) {
                    dismissProgressDialog();
                    MyOrder.getInstance().setUserName(userName.getText().toString().trim());
                    // The arguments are passed on, although the activity's VERIFY_USERNAME case
                    // does not read them.
                    mCallback.onStateChange(MyOrderStateEnum.VERIFY_USERNAME, false, getArguments());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    // An error without a message only closes the dialog.
                    if(!TextUtils.isEmpty(error.getMessage())){
                        showError(error.getMessage());
                    }

                }
            }, getActivity());
        }
        else {
            // Phone path: the returned session is ignored, and login continues only through the
            // verification step.
            MyOrder.getInstance().loginPhone(userName.getText().toString().trim(), new Response.Listener<MOSession>() {
                @Override
                public void onResponse(MOSession session) {
                    dismissProgressDialog();
                    MyOrder.getInstance().setUserName(userName.getText().toString().trim());
                    mCallback.onStateChange(MyOrderStateEnum.VERIFY_USERNAME, false, getArguments());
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
    }

    public void register(View v) {
        // Started from the activity rather than the fragment, so the result is handled by
        // MOLoginActivity.
        getActivity().startActivityForResult(new Intent(getActivity(), MyOrder.getInstance().getRegisterActivity()), REQUEST_TO_REGISTER);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.login);


        // Logged on each resume, so returning to this screen logs it again.
        logScreenName("LOGIN");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentStateChangeListener){
            mCallback = (OnFragmentStateChangeListener) activity;
        }else {
            // Fails on attach rather than at the first callback.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
        }
    }

    @Override
    public void onClick(View view) {

        // Only the login and register views get this listener, so any other click here is
        // register.
        if (view.getId() == R.id.login_btn_login) {
            preLogin(view);
        }
        else { // REGISTER..
            register(view);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook SDK complete a login started by loginButton, which then ends in the
        // callback registered in onCreateView.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
