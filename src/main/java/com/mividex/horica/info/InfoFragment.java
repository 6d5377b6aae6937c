/*
 * Shows the info menu with six entries. Five of them build an intent whose action comes from
 * IntentEnum and hand it to the host activity through FragmentChangeListener.changeFragment, which
 * swaps in the matching screen. The tour entry instead starts TourActivity directly.
 */
package com.mividex.horica.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.horica.R;
import com.mividex.horica.info.tour.TourActivity;

public class InfoFragment extends CoreFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		GAHelper.logScreen(AnalyticsScreenName.INFO.getName(), getActivity());
		View v = inflater.inflate(R.layout.info_fragment, container, false);

		v.findViewById(R.id.help_desk).setOnClickListener(this);
		v.findViewById(R.id.about_app).setOnClickListener(this);
		v.findViewById(R.id.privacy).setOnClickListener(this);
		v.findViewById(R.id.tour).setOnClickListener(this);
		v.findViewById(R.id.faq).setOnClickListener(this);
		v.findViewById(R.id.moreinfoMerchant).setOnClickListener(this);

		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.sidemenuinfo);
	}

	@Override
	public void onClick(View v) {

		// The intent stays null for the tour entry and for any unmatched id, so the hand-off block
		// below is skipped.
		Intent intent = null;

		if (v.getId() == R.id.help_desk) {
			intent = new Intent(IntentEnum.ACTION_HELPDESK.getActionString());
		} else if (v.getId() == R.id.about_app) {
			intent = new Intent(IntentEnum.ACTION_ABOUT.getActionString());
		} else if (v.getId() == R.id.privacy) {
			intent = new Intent(IntentEnum.ACTION_PRIVACY.getActionString());
		} else if (v.getId() == R.id.tour) {
			// The tour is the only entry that opens as a separate activity rather than going
			// through changeFragment.
			Intent tourIntent = new Intent(getActivity(), TourActivity.class);
			startActivity(tourIntent);
		} else if (v.getId() == R.id.faq) {
			intent = new Intent(IntentEnum.ACTION_FAQ.getActionString());
		} else if (v.getId() == R.id.moreinfoMerchant) {
			intent = new Intent(IntentEnum.ACTION_MERCHANT_TERMS.getActionString());
		}
		if (intent != null) {
			// The intent is never started here, so the flag and the false "clearFragmentStack"
			// extra only matter as far as the host's changeFragment reads them.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("clearFragmentStack", false);
			((FragmentChangeListener) getActivity()).changeFragment(intent);
		}
	}

}
