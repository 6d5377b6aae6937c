/*
 * Shows the help desk screen with three buttons: call a fixed phone number, open a fixed website,
 * and send an email. Each tap logs an event in the HELP category, using the action's name as both
 * the action and the label. The title is set on each resume.
 */
package com.mividex.horica.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mividex.core.CoreFragment;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaUtils;

public class HelpFragment extends CoreFragment implements View.OnClickListener{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.help_desk_layout, container, false);
		GAHelper.logScreen(AnalyticsScreenName.HELPDESK.getName(), getActivity());
		
		// All three buttons share this fragment as their listener. onClick routes by view id, and
		// any other id does nothing.
		v.findViewById(R.id.btnCall).setOnClickListener(this);
		v.findViewById(R.id.btnEmail).setOnClickListener(this);
		v.findViewById(R.id.btnWebsite).setOnClickListener(this);
		
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.sidemenuhelpdesk);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnCall){
			// The number is passed to HoricaUtils.dialCall as a literal string, so changing it
			// means editing this line.
			HoricaUtils.dialCall(getActivity(), "+31200000000");
			GAHelper.logEvent(AnalyticsEventCategory.HELP.getName(),
					AnalyticsEventAction.DIAL.getName(), AnalyticsEventAction.DIAL.getName(), getActivity());
		}else if(v.getId() == R.id.btnWebsite){
			HoricaUtils.visitWebsite(getActivity(), "http://shop.example");
			GAHelper.logEvent(AnalyticsEventCategory.HELP.getName(),
					AnalyticsEventAction.WEBSITE.getName(), AnalyticsEventAction.WEBSITE.getName(), getActivity());
		}else if(v.getId() == R.id.btnEmail){
			// sendEmail takes only the activity, so the recipient and the content are decided
			// inside HoricaUtils.
			HoricaUtils.sendEmail(getActivity());
			GAHelper.logEvent(AnalyticsEventCategory.HELP.getName(),
					AnalyticsEventAction.EMAIL.getName(), AnalyticsEventAction.EMAIL.getName(), getActivity());

		}
		
	}

}
