/*
 * Shows the about screen, logging a screen view and displaying the app's version name and version
 * code read from the package manager. The toolbar title is set on each resume.
 */
package com.mividex.horica.info;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mividex.core.CoreFragment;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.horica.R;

public class AboutFragment extends CoreFragment{

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GAHelper.logScreen(AnalyticsScreenName.ABOUT.getName(), getActivity());
		View v = inflater.inflate(R.layout.about_fragment, container, false);
		TextView app_version_name = (TextView)v.findViewById(R.id.txt_app_version_name);
		try {
			// The package info is fetched once for each field. For example, versionName 1.2 and
			// versionCode 34 give "<aboutappversion> 1.2(34)".
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
			app_version_name.setText(getString(R.string.aboutappversion)+" "+version+"("+versionCode+")");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(AboutFragment.class.getName(), e.getMessage());
			app_version_name.setText(getString(R.string.aboutappversion));
		}
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Setting the title on resume rather than on creation re-applies it whenever this fragment
		// comes back to the front.
		setTitle(R.string.sidemenuabout);
	}
	
}
