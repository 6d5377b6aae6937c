package com.mividex.ui.utils;

import android.text.TextUtils;
import android.util.Log;

import com.mividex.core.utils.CoreDateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/*@class : DateUtils
* @details: For formatting, parsing and sorting dates and date strings.
* */
public final class DateUtils {
    /**
     * Date format dd-MM-yyyy.
     */
    public static final String DATE_FORMAT_2 = "dd-MM-yyyy";
    /**
     * Output pattern for changeDateFormat; MMM gives a month name in the default locale, e.g.
     * 10-Jul-2015 in English.
     */
    private static final String THUS_DESTINATION_DATE_FORMAT = "dd-MMM-yyyy";

    // util should have no public or default constructor
    private DateUtils() {

    }

    /**
     * Get Date String In format yyyy-MM-dd HH:mm:ss from a Date
     *
     * @param date date object
     * @return Date String
     */
    public static String getFullDateStringFromDate(Date date) {

        // A new formatter is made on every call because SimpleDateFormat is not thread-safe, so
        // one shared static instance could give wrong results across threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * Get Date String In format dd-MM-yyyy from a Date
     *
     * @param date date object
     * @return Date String
     */
    public static String getDateStringFromDate(Date date) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy",
                Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * Get Date in format 10-07-2015 from long date.
     *
     * @param requiredSeatTime required time.
     * @return date
     */
    public static String getDate(final long requiredSeatTime) {
        Calendar calender = Calendar.getInstance();
        calender.setTimeInMillis(requiredSeatTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy",
                Locale.getDefault());
        return simpleDateFormat.format(calender.getTime());
    }

    /**
     * Date for STCEvents is requested in form dd-MM-yyyy HH:mm in CET timeZone
     *
     * @param date Current Date
     * @return Date String
     */
    public static String getTimeForSTCEvents(final Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        // Fixed CET zone, so the result is the same whatever the device time zone is; the pattern
        // still uses the default locale.
        sdf.setTimeZone(TimeZone.getTimeZone("CET"));
        return sdf.format(date);
    }

    /**
     * Get current time with some extended time, formatted as HH:mm.
     *
     * @param extensionMillis = time in millisecond.
     * @return date
     */
    public static String getTimeWithSomeExtensionTime(final long extensionMillis) {
        // Get the Current Date and Time and add the extension time in whole minutes to it.
        Calendar cal = Calendar.getInstance();
        // Zero or negative values add nothing. Milliseconds are cut down to whole minutes, e.g.
        // 150000 ms adds 2 minutes.
        if (extensionMillis > 0) {
            cal.add(Calendar.MINUTE, (int) TimeUnit.MILLISECONDS.toMinutes(extensionMillis));
        }

        cal.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        return dateFormat.format(cal.getTime());
    }

    /**
     * Converts yyyy-MM-dd to dd-MMM-yyyy, e.g. 2015-07-10 to 10-Jul-2015; returns null and logs if
     * the input can't be parsed.
     */
    public static String changeDateFormat(final String mDate) {
        Date date;
        String formatedDate = null;
        DateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try {
            date = parser.parse(mDate);
            DateFormat formatter = new SimpleDateFormat(THUS_DESTINATION_DATE_FORMAT, Locale.getDefault());
            formatedDate = formatter.format(date);

        } catch (Exception e) {
            Log.e(DateUtils.class.getName(), e.getMessage());
        }


        return formatedDate;
    }

    /**
     * Sets the date format.
     *
     * @param dateString the date string
     */
    public static String setDateFormat(final String dateString) {
        // Empty input gives an empty string, but a date that changeDateFormat can't parse gives
        // null.
        String formatedDate = "";
        String[] splitDate;
        String sDate;
        if (!TextUtils.isEmpty(dateString)) {
            // Only the part before the first space is converted, so a trailing time is dropped.
            splitDate = dateString.split(" ");
            sDate = splitDate[0];
            if (!TextUtils.isEmpty(sDate)) {
                formatedDate = changeDateFormat(sDate);
            }
        }
        return formatedDate;
    }

    /**
     * Gets the time from dates.
     *
     * @param startTime the start time
     * @param endTime   the end time
     * @return the time from dates
     */
    public static String getTimeFromDates(final String startTime,
                                          final String endTime) {
        String time;
        String eTime;
        String sTime = eTime = "";
        String[] startArray;
        String[] endArray;
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
            startArray = startTime.split(" ");
            endArray = endTime.split(" ");

            if (startArray.length > 1) {
                sTime = startArray[1];
            }
            if (endArray.length > 1) {
                eTime = endArray[1];
            }
            // E.g. 2015-07-10 18:30 and 2015-07-10 21:00 give 18:30 - 21:00; a value without a
            // time leaves its side empty.
            time = sTime + " - " + eTime;
        } else {
            time = "";
        }
        return time;

    }

    /**
     * Parsed date and change format to dd-MMM-yyyy followed by the time.
     *
     * @param sDate the date in yyyy-MM-dd, optionally followed by a time
     * @return the date with updated format.
     */
    public static String formatDateTime(final String sDate) {
        String[] split;
        String strDate = "";
        String strTime = "";
        if (!TextUtils.isEmpty(sDate)) {
            split = sDate.split(" ");
            // A string of only spaces splits into an empty array, hence the length check.
            if (split.length > 0) {
                String converted = changeDateFormat(split[0]);
                strDate = converted != null ? converted : "";
            }
            if (split.length > 1 && !TextUtils.isEmpty(split[1])) {
                strTime = split[1];
            }
        }
        // The result always contains the separating space, even when both parts are empty.
        return strDate + " " + CoreDateUtils.getStringBeforeCol(strTime);
    }

    /**
     * parseCinemaCategoryNameToDate method is used to
     * parse a category name like "EEEE dd MMMM yyyy" and return it as dd-MM-yyyy,
     * or null if it can't be parsed.
     */
    public static String parseCinemaCategoryNameToDate(final String date) {
        Date mDate;
        String result = null;
        try {
            // Weekday and month names must be in the device language to parse.
            mDate = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault()).parse(date);
            result = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(mDate);
        } catch (Exception e) {
            // unparseable names yield null
        }
        return result;
    }

    /**
     * sortCinemaDates method is used to sort CinemaDates chronologically,
     * falling back to the Dutch locale and then to plain string order.
     */
    public static void sortCinemaDates(List<String> dates) {
        // Sorts the given list in place.
        Collections.sort(dates, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int result;
                try {
                    Date mDate = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault()).parse(
                            lhs);
                    Date mDate2 = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault()).parse(
                            rhs);
                    result = mDate.compareTo(mDate2);
                } catch (Exception e) {
                    // A parse failure in the default locale retries the pair with Dutch names.
                    result = praseDateWithNLLocalANDCompare(lhs, rhs);
                }
                return result;
            }
        });
    }

    /**
     * Compares both dates parsed with the Dutch locale, or the raw strings if parsing fails.
     */
    private static int praseDateWithNLLocalANDCompare(String lhs, String rhs) {

        int compareTo;
        try {
            Date mDate = new SimpleDateFormat("EEEE dd MMMM yyyy", new Locale("NL")).parse(lhs);
            Date mDate2 = new SimpleDateFormat("EEEE dd MMMM yyyy", new Locale("NL")).parse(rhs);
            compareTo = mDate.compareTo(mDate2);
        } catch (Exception e) {
            // If Dutch names fail as well, plain string order decides.
            compareTo = lhs.compareTo(rhs);
        }
        return compareTo;
    }
}
