/*
 * Wraps a date string in dd-MM-yyyy form and gives it a display label: resource strings for today
 * and each of the next two days, or else the weekday, day and month name. The label is computed
 * once, at construction, against the current clock. toString returns the label, or the raw string
 * when the date could not be parsed.
 */
package nl.mividex.lib.ui.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.mividex.lib.R;

public class FilterDateObj implements Serializable {

    private static final long serialVersionUID = -8279815435529183963L;
    private String displayName;
    private String dateString;
    private Date fiterDate;

    /**
     * Transient, so it is not serialized; it is needed only while the label is computed during
     * construction.
     */
    private transient Context context;

    public FilterDateObj(String dateString, Context context) {
        this.context = context;
        initObject(dateString);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDateString() {
        return dateString;
    }

    private void initObject(String dateString) {
        if (fiterDate == null) {
            fiterDate = parseDate(dateString);
        }
        // An unparsable string leaves fiterDate null, so no label is computed and toString falls
        // back to dateString.
        if (fiterDate != null && TextUtils.isEmpty(displayName)) {
            displayName = calculateDisplayName();
        }
        this.dateString = dateString;
    }


    /**
     * Any exception, such as one from a null or malformed string, is swallowed and gives null.
     */
    private Date parseDate(String date) {
        Date parsedDate = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            parsedDate = dateFormat.parse(date);

        } catch (Exception e) {

        }
        return parsedDate;
    }

    @Override
    public String toString() {
        if (!TextUtils.isEmpty(displayName)){
            return displayName;
        } else {
            return dateString;
        }
    }

    private String calculateDisplayName() {

        Calendar cal = Calendar.getInstance(); //method returns date & time representing the current date & time
        String calculatedDate = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // Both dates are compared as yyyyMMdd strings, so only the calendar day matters and not
        // the time of day.
        if(sdf.format(cal.getTime()).equals(sdf.format(this.fiterDate))){
            calculatedDate = context.getResources().getString(R.string.today);
        }
        else{
            // The calendar moves ahead one day at a time, so this check matches one day ahead and
            // the next check two days ahead.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            if(sdf.format(cal.getTime()).equals(sdf.format(this.fiterDate))){
                calculatedDate = context.getResources().getString(R.string.todayplus1);
            }
            else{
                cal.add(Calendar.DAY_OF_MONTH, 1);
                if(sdf.format(cal.getTime()).equals(sdf.format(this.fiterDate))){
                    calculatedDate = context.getResources().getString(R.string.todayplus2);
                }
                else{
                    // EEEE gives the full weekday name and MMMM the full month name in the default
                    // locale.
                    SimpleDateFormat displayDate = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
                    calculatedDate = displayDate.format(fiterDate);
                }
            }
        }
        return calculatedDate;
    }


}
