/*
 * Lists one row per distinct schedule title of a merchant, each row showing that title's opening
 * times for today, tomorrow and the day after. The constructor copies the merchant's schedules and
 * derives the title list; getView then rebuilds a shared day-to-time map for the row's title and
 * looks up the current weekday and the two days after it.
 */
package com.mividex.horica.merchant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.OpeningTime;
import com.mividex.horica.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adapter to show opening time of merchants supported with merchant details
 * page.
 */
public class MerchantOpeningTimeAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<OpeningTime> openingTime;
	/**
	 * Row titles; a title is skipped only when it equals the previous distinct one, so titles A,
	 * A, B, A yield rows A, B, A.
	 */
	private final List<String> schedule;
	/**
	 * Shared by every getView call: it is cleared and refilled for the row being bound, so it
	 * holds only one title's times at a time.
	 */
	private final Map<String, String> hashTiming;

	/**
	 * This function will initialize the adapter class.
	 * 
	 * @param context
	 *            Context
	 * @param merchant
	 *            Merchant Object
	 */
	public MerchantOpeningTimeAdapter(Context context, Merchant merchant) {
		this.mContext = context;
		this.openingTime = new ArrayList<OpeningTime>();
		this.schedule = new ArrayList<String>();
		this.hashTiming = new HashMap<String, String>();
		OpeningTime oTime;
		String tempTitle;
		if (merchant != null) {
			List<OpeningTime> workingHours = merchant.getSchedules();
			if (workingHours != null) {
				for (Iterator<OpeningTime> i = workingHours.iterator(); i.hasNext();) {
					oTime = i.next();
					openingTime.add(oTime);
				}
				if (openingTime.size() > 0) {
					// If the first schedule has a null title, no rows are produced at all, even
					// when later schedules have titles.
					tempTitle = openingTime.get(0).getTitle();
					if (tempTitle != null) {
						schedule.add(tempTitle);
						for (OpeningTime option : openingTime) {
							if (option.getTitle() != null && !tempTitle.equals(option.getTitle())) {
								tempTitle = option.getTitle();
								// A Besteltijden title (any case) found after the first title is
								// moved to the front of the list; when it is the first title, it
								// is already at the front.
								if (tempTitle.equalsIgnoreCase("Besteltijden")) {
									schedule.add(0, tempTitle);
								} else {
									schedule.add(tempTitle);
								}
							}
						}
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return schedule.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return schedule.get(position);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.merchant_opening_time_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.fullfillmentTitle = (TextView) view.findViewById(R.id.fullfillmentTitle);
			viewHolder.todayTime = (TextView) view.findViewById(R.id.todayTime);
			viewHolder.tomorrowTime = (TextView) view.findViewById(R.id.tomorrowTime);
			viewHolder.dayAfterTime = (TextView) view.findViewById(R.id.dayAfterTime);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		Calendar cal = Calendar.getInstance();
		// Calendar weekdays run from SUNDAY (1) to SATURDAY (7); schedule days are matched against
		// these numbers as strings.
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// timings of the previous row must not leak into this one
		hashTiming.clear();
		for (int i = 0; i < openingTime.size(); i++) {
			String title = schedule.get(position);
			if (title.equals(openingTime.get(i).getTitle())) {
				// Stored as from-to, for example 10:00-22:00 for from 10:00 and to 22:00; a later
				// schedule for the same day and title overwrites an earlier one.
				hashTiming.put(openingTime.get(i).getDay(), openingTime.get(i).getFrom() + "-" + openingTime.get(i).getTo());
			} else {
				openingTime.get(i).getTitle();
			}
		}

		viewHolder.fullfillmentTitle.setText(schedule.get(position));

		// If today has no time for this title, all three columns show a dash, even when tomorrow
		// or the day after have times.
		if (hashTiming.get(String.valueOf(dayOfWeek)) != null) {
			// The title width is the length of today's time text multiplied by an integer
			// resource.
			viewHolder.fullfillmentTitle.setWidth((hashTiming.get(String.valueOf(dayOfWeek)).length()) * mContext.getResources().getInteger(R.integer.coupon_width_space));
			viewHolder.todayTime.setText(hashTiming.get(String.valueOf(dayOfWeek)));
			// The weekday wraps from Saturday to Sunday: Friday (6) gives tomorrow 7 and day after
			// 1, and Saturday (7) gives 1 and 2. A day with no entry sets null text, leaving that
			// column empty.
			if (dayOfWeek >= Calendar.SATURDAY) {
				dayOfWeek = Calendar.SUNDAY;
				viewHolder.tomorrowTime.setText(hashTiming.get(String.valueOf(dayOfWeek)));
			} else {
				dayOfWeek++;
				viewHolder.tomorrowTime.setText(hashTiming.get(String.valueOf(dayOfWeek)));
			}
			if (dayOfWeek >= Calendar.SATURDAY) {
				dayOfWeek = Calendar.SUNDAY;
				viewHolder.dayAfterTime.setText(hashTiming.get(String.valueOf(dayOfWeek)));
			} else {
				dayOfWeek++;
				viewHolder.dayAfterTime.setText(hashTiming.get(String.valueOf(dayOfWeek)));
			}
		} else {
			viewHolder.todayTime.setText(R.string.dash);
			viewHolder.tomorrowTime.setText(R.string.dash);
			viewHolder.dayAfterTime.setText(R.string.dash);
		}
		return view;
	}

	/**
	 * ViewHolder to set fields according to day and time.
	 * 
	 */
	private static final class ViewHolder {
		private TextView fullfillmentTitle;
		private TextView todayTime;
		private TextView tomorrowTime;
		private TextView dayAfterTime;
	}
}
