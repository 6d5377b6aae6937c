/*
 * Sorts order-history entries into "this week", "last week" and "older" section titles by creation
 * date. The week boundaries are computed once in the constructor, so an instance kept past a
 * Monday midnight still uses the earlier weeks.
 */
package nl.mividex.lib.ui.v2.order.history;

import android.content.Context;

import java.util.Calendar;

import nl.mividex.lib.R;
import nl.mividex.lib.model.MOHistory;
import nl.mividex.lib.ui.Sectionizer;

public class WeekSectionizer implements Sectionizer<MOHistory> {
    Context mContext;

    long thisWeek = 0;
    long lastWeek = 0;

    public WeekSectionizer(Context context) {
        mContext = context;

        // thisWeek becomes midnight on Monday of the current Monday-first week, and lastWeek is
        // exactly seven days before it.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); // if ISO weeks
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        thisWeek = cal.getTimeInMillis();

        cal.add(Calendar.DATE,-7);
        lastWeek = cal.getTimeInMillis();
    }

    @Override
    public String getSectionTitleForItem(MOHistory instance) {
        String value;

        if (instance.getCreationDate() != null) {
            long creationDate = instance.getCreationDate().getTime();

            // Dates on or after thisWeek, future ones included, fall into this week; entries
            // without a date get the fixed, untranslated "Other".
            if (creationDate < lastWeek) {
                value = mContext.getString(R.string.older);
            }
            else if (creationDate < thisWeek && creationDate >= lastWeek) {
                value = mContext.getString(R.string.lastweek);
            }
            else {
                value = mContext.getString(R.string.thisweek);
            }
        } else {
            value = "Other";
        }

        return value;
    }
}
