/*
 * Login screen that adds a delayed error display and analytics forwarding to the library login
 * activity. When the launching Intent carries an error message, onError shows it two seconds after
 * each resume, and screen and event logs go to GAHelper.
 */
package com.mividex.core.login;

import android.os.Handler;
import android.text.TextUtils;

import com.mividex.core.ga.GAHelper;

import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.ui.v2.login.MOLoginActivity;

public class MOLoginActivityExtend extends MOLoginActivity implements PaymentAnalyticsListener {

	public static String ERROR_MESSAGE = "errorMessage";

	private final Handler handler = new Handler();

	@Override
	protected void onDestroy() {
		hideSoftInput();
		// Removing every pending callback keeps the delayed onError from running on a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(getIntent().getStringExtra(ERROR_MESSAGE))) {
			Runnable r = new Runnable() {
				public void run() {
					onError(getIntent().getStringExtra(ERROR_MESSAGE));
				}
			};
			handler.postDelayed(r, 2000);

		}
	}


	@Override
	public void logScreenName(String screenName) {
		GAHelper.logScreen(screenName, this);
	}

	@Override
	public void logEvent(String category, String action, String lablel) {
		GAHelper.logEvent(category, action, lablel, this);
	}

}
