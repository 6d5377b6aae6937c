package com.mividex.ui.model;

import android.text.TextUtils;

import com.mividex.R;
import com.mividex.app.MyOrderApplication;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements {@link Serializable} This class is used to hold date information
 */
public class FilterDateObj implements Serializable {

    private static final long serialVersionUID = -8279815435529183963L;
    /**
     * {@link Date}
     */
    private Date fiterDate;
    /**
     * Type {@link String}
     */
    private String displayName;
    /**
     * Type {@link String}
     */
    private String dateString;

    /**
     * Parameterized Constructor
     *
     * @param dateString
     */
    public FilterDateObj(String dateString) {
        // A string that cannot be parsed leaves displayName null, and toString then returns the
        // raw dateString.
        initObject(dateString);
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return String
     */
    public String getDateString() {
        return dateString;
    }

    /**
     * Initializes current class object
     *
     * @param dateString
     */
    private void initObject(String dateString) {
        if (fiterDate == null) {
            fiterDate = parseDate(dateString);
        }
        if (fiterDate != null && TextUtils.isEmpty(displayName)) {
            displayName = calculateDisplayName();
        }
        this.dateString = dateString;
    }

    /**
     * This method is used to parse a "dd-MM-yyyy" string to {@link Date}
     *
     * @param date
     * @return {@link Date}, or null if the string can't be parsed
     */
    private Date parseDate(String date) {
        Date parsedDate = null;
        try {
            // A null or malformed string throws inside the try and yields null. With the default
            // lenient format, a day past the month's end rolls into the next month instead of
            // failing.
            parsedDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(date);
        } catch (Exception e) {
        }
        return parsedDate;
    }

    @Override
    public String toString() {
        return !TextUtils.isEmpty(displayName) ? displayName : dateString;
    }

    /**
     * This method is used to calculate date display name
     *
     * @return {@link String}
     */
    private String calculateDisplayName() {
        // Days are compared as yyyyMMdd strings, so time of day is ignored. The name is computed
        // once from the clock at construction and does not change after midnight.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String string;
        // Check Today
        if (sdf.format(cal.getTime()).equals(sdf.format(fiterDate))) {
            string = MyOrderApplication.getAppContext().getResources().getString(R.string.today);
        }
        else {
            // Check for tomorrow
            cal.add(Calendar.DATE, 1);
            if (sdf.format(cal.getTime()).equals(sdf.format(fiterDate))) {
                string = MyOrderApplication.getAppContext().getResources().getString(R.string.todayplus1);
            }
            else {
                // Check for day after tomorrow
                cal.add(Calendar.DATE, 1);
                if (sdf.format(cal.getTime()).equals(sdf.format(fiterDate))) {
                    string = MyOrderApplication.getAppContext().getResources().getString(R.string.todayplus2);
                }else {
                    // Dates beyond the day after tomorrow are shown as weekday, day and month in
                    // the default locale, for example "Friday 05 July".
                    sdf = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
                    string = sdf.format(fiterDate);
                }
            }
        }
        return string;
    }
}
