/*
 * Login form for the TA service. Both fields must be non-blank after trimming, and then the typed
 * values go to the DAO login. On success it clears the home screen's login flag, leaves this
 * screen and opens the TA screen. The register link opens the registration screen on top of this
 * one.
 */
package com.mividex.ui.ta;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;

import nl.mividex.lib.model.MONotification;

public class ThuisafgehaaldLoginFragment extends CoreFragment implements View.OnClickListener{
	private EditText edtEmail;
	private EditText edtPassword;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GAHelper.logScreen(AnalyticsScreenName.THUIS_AFGEHAALD_LOGIN.getName(), getActivity());
		View v = inflater.inflate(R.layout.thuisafgehaald_login, container, false);
		edtEmail = (EditText)v.findViewById(R.id.edtEmailId);
		edtPassword = (EditText)v.findViewById(R.id.edtPassword);
		v.findViewById(R.id.txtRegister).setOnClickListener(this);
		v.findViewById(R.id.btnLogin).setOnClickListener(this);
		hideSoftInput();
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			// Trimming is used only for this check: whitespace-only input is rejected, but the
			// values are sent as typed.
			if(edtEmail.getText().toString().trim().length() > 0 && edtPassword.getText().toString().trim().length() > 0) {
				ApiManager.getInstance().getThuisAfgehaaldDAO().login(edtEmail.getText().toString(), edtPassword.getText().toString(), new Response.Listener<Object>() {
					
					@Override
					public void onResponse(Object response) {
						showLoadingView(false);
						// Clearing the flag lets a later failed load on the home-location list
						// open the login screen again.
						ThuisafgehaaldHomeFragment.setTALoginCheck(false);
						// Back is pressed first so the login screen is left before the TA screen
						// opens; leaving detaches this screen, so the host is taken before.
						FragmentChangeListener host = (FragmentChangeListener) getActivity();
						// The host is null when the fragment was detached before the response came
						// back; nothing navigates in that case.
						if (host == null) {
							return;
						}
						getActivity().onBackPressed();
						Intent loginThuisafgehaald = new Intent(IntentEnum.ACTION_THUISAFGEHALD.getActionString());
						host.changeFragment(loginThuisafgehaald);
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						showLoadingView(false);
						MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
						
					}
				}, getActivity());
			} else {
				MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.user_details_empty), MONotification.NotificationType.ERROR);
			}
			break;
		case R.id.txtRegister:
			Intent loginThuisafgehaald = new Intent(IntentEnum.ACTION_THUISAFGEHALD_REGISTER.getActionString());
			// Kept over the login, so back from the page returns to it.
			loginThuisafgehaald.putExtra("allowToAddBackStack", true);
			((FragmentChangeListener) getActivity()).changeFragment(loginThuisafgehaald);
			break;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(getString(R.string.thuisaflogintitle));
	}
}
