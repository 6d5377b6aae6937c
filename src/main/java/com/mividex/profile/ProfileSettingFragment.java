/*
 * Profile settings screen: it shows the user's name, last login time and photo, toggles a
 * suggestions preference, and routes taps on its entries to other screens. onCreateView binds the
 * views and wires the switch to the user's shared preferences. Each visible onResume applies the
 * warning-icon preferences, refreshes the user and builds an email verification notice with a
 * tappable link. Most entries navigate by handing an intent to the hosting activity. The
 * verification link starts an activity for a result that onActivityResult turns into a success
 * message.
 */
package com.mividex.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kyleduo.switchbutton.SwitchButton;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.User;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.profile.settings.SecurityActivity;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.ui.v2.register.MORegisterVerificationActivity;

/**
 * This Fragment class having the user details
 */
public class ProfileSettingFragment extends CoreFragment implements View.OnClickListener {
    /**
     * Matched in onActivityResult to recognise the return from the verification screen.
     */
    private static final int REQUEST_CODE_VERIFICATION_LINK = 1111;

    private TextView userName;
    private TextView lastLoginTime;
    private ImageView userImage;
    private View verificationView;
    private TextView verificationText;
    private View profileWaringView;
    private View addressWarnignView;
    private SwitchButton suggestionSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_setting_fragment, container, false);
        GAHelper.logScreen(AnalyticsScreenName.PROFILE_SETTING.getName(), getActivity());
        setTitle(R.string.sidemenuprofile);
        userName = (TextView) view.findViewById(R.id.name);
        lastLoginTime = (TextView) view.findViewById(R.id.logedinTime);
        userImage = (ImageView) view.findViewById(R.id.imgUser);
        view.findViewById(R.id.image_layout).setOnClickListener(this);
        view.findViewById(R.id.mydata).setOnClickListener(this);
        view.findViewById(R.id.licence_plate).setOnClickListener(this);
        view.findViewById(R.id.security).setOnClickListener(this);
        view.findViewById(R.id.my_addresses).setOnClickListener(this);
        view.findViewById(R.id.notification).setOnClickListener(this);
        verificationView = view.findViewById(R.id.verification_link_layout);
        verificationText = (TextView) view.findViewById(R.id.verification_text);
        profileWaringView = view.findViewById(R.id.profileWarning);
        addressWarnignView = view.findViewById(R.id.addresswarning);
        suggestionSwitch = (SwitchButton) view.findViewById(R.id.suggestionsSwitch);
        final SharedPreferences prefs = MOSettingManager.getInstance(getContext()).getUserSharedPreference();
        // Defaults to on when the preference has never been written.
        suggestionSwitch.setChecked(prefs.getBoolean("showSuggestions", true));
        suggestionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the value is stored before the callback returns.
                prefs.edit().putBoolean("showSuggestions", isChecked).commit();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Work is skipped while the fragment is marked not visible to the user; the hint is true
        // unless set otherwise.
        if (getUserVisibleHint()) {
            // Warning icons are only ever hidden here, never shown again, so they keep their
            // layout visibility unless a preference turns them off.
            if (!MOSettingManager.getInstance(getActivity()).getUserSharedPreference().getBoolean("showProfileWarningIcon", true)) {
                profileWaringView.setVisibility(View.GONE);
            }
            if (!MOSettingManager.getInstance(getActivity()).getUserSharedPreference().getBoolean("showAddressWarningIcon", true)) {
                addressWarnignView.setVisibility(View.GONE);
            }
            // May fill the views twice: once from a user returned synchronously and again when the
            // server responds.
            getUser();
            // The notice appears only for a logged-in user whose email is set but not yet
            // verified.
            if (MyOrder.getInstance().isValidLogin() && !MyOrder.getInstance().isEmailVerified()
                    && !TextUtils.isEmpty(MyOrder.getInstance().getEmailAddress())) {
                verificationView.setVisibility(View.VISIBLE);
                // Without LinkMovementMethod the ClickableSpan would not receive taps.
                verificationText.setMovementMethod(LinkMovementMethod.getInstance());
                String text = getString(R.string.emailverificationnotice) + "\n" + getString(R.string.verifyemail);
                final String linkText = getString(R.string.verifyemail);
                ClickableSpan termSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        startActivityForResult(new Intent(getActivity(), MORegisterVerificationActivity.class), REQUEST_CODE_VERIFICATION_LINK);
                    }
                };
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(text);
                // The span covers the first occurrence of the link text. For example, a
                // 14-character notice and a 10-character link give a 25-character text with the
                // span at 15..25. If the notice itself contains the same wording, the span lands
                // there instead.
                sb.setSpan(termSpan, text.indexOf(linkText), text.indexOf(linkText) + linkText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                verificationText.setText(sb);
            } else {
                verificationView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Both the photo area and the "my data" entry open the profile screen.
        if (v.getId() == R.id.mydata || v.getId() == R.id.image_layout) {
            intent = new Intent(IntentEnum.ACTION_PROFILE.getActionString());
            intent.putExtra("allowToAddBackStack", true);
        } else if (v.getId() == R.id.licence_plate) {
            intent = new Intent(IntentEnum.ACTION_LICENSE_SETTINGS.getActionString());
            intent.putExtra("allowToAddBackStack", true);
        } else if (v.getId() == R.id.security) {
            intent = new Intent(getActivity(), SecurityActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.my_addresses) {
            // Unlike the other entries, this intent gets no allowToAddBackStack extra.
            intent = new Intent(IntentEnum.ACTION_MY_ADDRESSES.getActionString());
        } else if (v.getId() == R.id.notification) {
            intent = new Intent(IntentEnum.ACTION_SETTINGS.getActionString());
            intent.putExtra("allowToAddBackStack", true);
        } else if (v.getId() == R.id.verification_link_layout) {
            startActivityForResult(new Intent(getActivity(), MORegisterVerificationActivity.class), REQUEST_CODE_VERIFICATION_LINK);
            // Returns early because this path launches its activity itself and needs no fragment
            // change.
            return;
        }
        // The hosting activity must implement FragmentChangeListener, otherwise the cast throws
        // ClassCastException.
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("clearFragmentStack", false);
            ((FragmentChangeListener) getActivity()).changeFragment(intent);
        }
    }

    private void getUser() {
        final User user;
        // getUserDetails both returns a User directly and later calls the listener, so the views
        // are filled from whichever arrives; a null return just waits for the response.
        user = ApiManager.getInstance().getAuthDAO().getUserDetails(new Response.Listener<User>() {

            @Override
            public void onResponse(User response) {
                // A response after the fragment lost its activity is ignored, since the view
                // updates need getActivity.
                if (response != null && getActivity() != null) {
                    User user = response;
                    MyOrderStateChangeManager.getInstance().updateUser(user, true);
                    setUserDetail(user);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != error) {
                    MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
                }
            }
        }, getActivity()
        );
        if (null != user) {
            setUserDetail(user);
        }
    }

    private void setUserDetail(User user) {
        if (user != null) {
            // The address warning is hidden when its preference is off or the user already has at
            // least one address.
            if (!MOSettingManager.getInstance(getActivity()).getUserSharedPreference().getBoolean("showAddressWarningIcon", true)
                    || (user.getAddresses() != null && user.getAddresses().size() > 0)) {
                addressWarnignView.setVisibility(View.GONE);
            }
            userName.setText(user.getFullName());
            lastLoginTime.setVisibility(View.VISIBLE);
            SharedPreferences sharedPref = MOSettingManager.getInstance(getActivity()).getUserSharedPreference();
            // The label is made visible even when no timestamp is stored, in which case it keeps
            // its layout text.
            if (!TextUtils.isEmpty(sharedPref.getString("timeStamp", null))) {
                lastLoginTime.setText(getString(R.string.loggedinsince) + " " + sharedPref.getString("timeStamp", null));
            }
            if (!TextUtils.isEmpty(user.getImage())) {
                // The placeholder shows while the image loads; users without an image get the menu
                // profile drawable instead.
                ImageLoader.getInstance(getActivity()).displayImage(user.getImage(), userImage, R.drawable.img_profile_placeholder);
            } else {
                userImage.setImageResource(R.drawable.img_menu_profile);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the verification request shows the message; a cancelled
        // one is silent.
        if (Activity.RESULT_OK == resultCode && requestCode == REQUEST_CODE_VERIFICATION_LINK) {
            MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.mofuseraccountverifiedsuccess), MONotification.NotificationType.SUCCESS);
        }
    }
}
