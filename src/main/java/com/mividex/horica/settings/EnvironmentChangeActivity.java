/*
 * Shows a settings screen whose fragment loads the environment list preference and the mail
 * checkbox from a layout resource, and mirrors edited values into ApiManager's user preference
 * store. The activity and its fragment share the static mEnvironmentPreference, which the fragment
 * sets in onCreate and clears in onDestroy. While the fragment is resumed, a change listener
 * copies each edited key, rebuilds the environment for a new API address and clears the library
 * token. Leaving with back returns RESULT_OK to the caller.
 */
package com.mividex.horica.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.app.CoreApplication;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaConstant;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.ui.v2.login.LoginStateListener;

public class EnvironmentChangeActivity extends PreferenceActivity {

	/**
	 * Static, so it outlives a single fragment instance; onDestroy resets it to null and the
	 * listener looks it up again before use.
	 */
	private static ListPreference mEnvironmentPreference;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefFragment()).commit();
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, or the caller would
		// not receive RESULT_OK.
		setResult(RESULT_OK);
		finishActivity(HoricaConstant.SETTINGS_REQUEST_CODE);
		super.onBackPressed();
	}

	public static class PrefFragment extends PreferenceFragment {

		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.layout.environmentchange_layout);
			mEnvironmentPreference = (ListPreference) findPreference("environmentName");
			mEnvironmentPreference.setDefaultValue(getPreferenceScreen().getSharedPreferences().getString(
					"environmentName", "https://api.orderapp.example/api/v1/"));

			PreferenceManager.setDefaultValues(getActivity(), R.layout.environmentchange_layout, true);
			// After the defaults are applied, a still-null value is matched against the entry
			// texts ignoring case, and each match selects its index, so with duplicate entries the
			// last one wins; no match leaves the value null.
			if (mEnvironmentPreference.getValue() == null) {
				String selectedValue = getPreferenceScreen().getSharedPreferences().getString("environmentName",
						"https://api.orderapp.example/api/v1/");
				for (int i = 0; i < mEnvironmentPreference.getEntries().length; i++) {
					if (mEnvironmentPreference.getEntries()[i].toString().equalsIgnoreCase(selectedValue)) {
						mEnvironmentPreference.setValueIndex(i);
					}

				}
				mEnvironmentPreference.setSummary(mEnvironmentPreference.getValue());
			} else {
				mEnvironmentPreference.setSummary(mEnvironmentPreference.getValue());
			}

		}

		@Override
		public void onResume() {
			super.onResume();

			// Registered on resume and removed on pause, so edits are only mirrored while the
			// screen is visible.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPrefChange);
		}

		@Override
		public void onPause() {
			super.onPause();

			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(sharedPrefChange);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			mEnvironmentPreference = null;
		}

		private OnSharedPreferenceChangeListener sharedPrefChange = new OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

				Editor prefEditor = ApiManager.getInstance().getUserPrefSharedPreference().edit();
				if (key.equals(HoricaConstant.PREFERENCE_KEY_EMAIL)) {
					prefEditor.putBoolean(HoricaConstant.PREFERENCE_KEY_EMAIL, ((CheckBoxPreference) findPreference(key))
							.isChecked());
				} else if (key.equals("environmentName")) {
					mEnvironmentPreference = (ListPreference) findPreference(key);

					// The entry's URL is stored where ApiManager reads it, and the DAOs and the
					// library are set up again for it.
					prefEditor.putString("environmentName", mEnvironmentPreference.getValue()).commit();
					// The application object must implement LoginStateListener, or this cast
					// throws ClassCastException.
					CoreApplication.refreshEnvironment(getActivity().getApplicationContext(),
							(LoginStateListener) getActivity().getApplication());
					// Here the summary shows the entry text, while onCreate shows the stored
					// value.
					mEnvironmentPreference.setSummary(mEnvironmentPreference.getEntry().toString());
				}

				// Runs for every changed key, including keys other than the two handled above, so
				// any edit on this screen commits the editor and drops the library token.
				prefEditor.commit();
				MyOrder.getInstance().setMOToken(null);
			}
		};
	}

}
