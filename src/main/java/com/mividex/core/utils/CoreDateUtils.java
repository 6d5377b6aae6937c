package com.mividex.core.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Util class for DATE format
 */
public final class CoreDateUtils {

    public  static final String DATE_FORMAT_1 = "yyyy-MM-dd";

    /**
     * Rewrites "yyyy-MM-dd" text with full weekday and month names in the default locale. Any
     * parse failure, including null input, returns the input unchanged.
     */
    public static String formateDateType_1(String date){
        try{
            @SuppressLint("SimpleDateFormat") SimpleDateFormat originalFormat = new SimpleDateFormat(DATE_FORMAT_1, Locale.getDefault());
            Date mDate = originalFormat.parse(date);
            return new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault()).format(mDate);
        }catch (Exception e){return date;}


    }

    /**
     * Get difference between two times in milli seconds.
     *
     * @param startTime  start time
     * @param endTime    end time
     * @return difference between two times
     */
    public static long getTimeInterval(long startTime, long endTime) {
       // The result is negative when endTime precedes startTime; it is not clamped.
       return  endTime-startTime;
    }

    /**
     * Get {@link Calendar} instance with CET time zone
     * @return {@link Calendar} instance
     */
    public static Calendar getCurrentCalendar() {
        // Every "current" value in this class is read in CET, independent of the device time zone.
        return Calendar.getInstance(TimeZone.getTimeZone("CET"));
    }

    public static Date getCurrentDate() {
        return getCurrentCalendar().getTime();
    }

    /**
     * Get current hour plus one.
     */
    public static String getHours() {
        Calendar cal = getCurrentCalendar();
        // The add rolls past midnight, so at 23:xx this returns "00".
        cal.add(Calendar.HOUR_OF_DAY, 1);
        return getDoubleDigitTime(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
    }

    /**
     * Get current minute.
     */
    public static String getMinutes() {
        return getDoubleDigitTime(String.valueOf(getCurrentCalendar().get(Calendar.MINUTE)));
    }

    /**
     * Get string formatted as double digit time.
     *
     * @param digit hours or minutes in single digit format.
     */
    public static String getDoubleDigitTime(String digit) {
        // Pads only input shorter than two characters: "7" becomes "07" and "" becomes "0". Null
        // input throws.
        if (digit.length() < 2)
            return "0" + digit;
        else
            return digit;
    }

    /**
     * Long date style in the device's default zone and locale, unlike the CET helpers.
     */
    public static String convertTime(long time) {
        Date date = new Date(time);
        DateFormat format = DateFormat.getDateInstance();
        format = DateFormat.getDateInstance(DateFormat.LONG);
        return format.format(date);
    }

    /**
     * Returns true only when endTime is not before now, falls in the current CET year and is on a
     * day-of-year not after today. Together these mean today, from now on.
     */
    public static boolean isTodayDate(long endTime) {
        Calendar cal = getCurrentCalendar();
        cal.setTimeInMillis(endTime);
        Date endDate = cal.getTime();
        //check Date is in the past
        if(endDate.before(getCurrentDate())){
            return  false;
        }
        Calendar currentCalender = getCurrentCalendar();
        int currentSystemDate = currentCalender.get(Calendar.DAY_OF_YEAR);
        int selectedDate = cal.get(Calendar.DAY_OF_YEAR);
        return  cal.get(Calendar.YEAR) == currentCalender.get(Calendar.YEAR) && selectedDate <= currentSystemDate;
    }

    /**
     * Method to check for selected day is current day or not.
     *
     * @param startTime selected date
     * @return true - current day, false- not current day.
     */
    public static boolean checkSameDate(long startTime) {
        // Compares CET calendar days only; the time of day is ignored.
        Calendar cal = getCurrentCalendar();
        cal.setTimeInMillis(startTime);
        Calendar currentCalendar = getCurrentCalendar();
        return cal.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * check selected time is later than current time or not
     * @param selectedHour Time value
     * @return true if selected time is later than current time, otherwise false.
     */
    public static boolean checkForSameDay(String selectedHour) {

        // Strictly later: equal hour and minute return false. Both parts must be numeric or
        // parseInt throws, e.g. "14:05" compares 14 and 5.
        int currentHour = getCurrentCalendar().get(Calendar.HOUR_OF_DAY);
        int currentMin = Integer.parseInt(getMinutes());

        String hour = getStringBeforeCol(selectedHour);
        String min = getStringAfterCol(selectedHour);

        boolean isGreater = false;
        if(Integer.parseInt(hour) > currentHour  || (Integer.parseInt(hour) == currentHour
                && Integer.parseInt(min) > currentMin)){
            isGreater = true;
        }
        return isGreater;
    }

    /**
     * split time string and return value before colon.
     * @param timeValue deliver time.
     * @return String
     */
    public static String getStringBeforeCol(String timeValue) {
        if (TextUtils.isEmpty(timeValue)) {
            timeValue = null;
        } else {
            // Splits at the last colon: "12:30" gives "12" and "1:2:3" gives "1:2". A trailing
            // colon returns the input unchanged.
            int index = timeValue.lastIndexOf(':');
            if (index == timeValue.length() - 1) {
            } else {
                timeValue = timeValue.substring(0, index);
            }
        }
        return timeValue;
    }

    /**
     * split time string and return value after colon.
     * @param timeValue string provided.
     * @return String
     */
    public static String getStringAfterCol(String timeValue) {
        if (TextUtils.isEmpty(timeValue)) {
            timeValue = null;
        } else {
            // "12:30" gives "30". With no colon the index is -1, so the whole string is returned;
            // a trailing colon returns the input unchanged.
            int index = timeValue.lastIndexOf(':');
            if (index == timeValue.length() - 1) {
            } else {
                timeValue = timeValue.substring(index + 1, timeValue.length());
            }
        }
        return timeValue;
    }

    public static boolean isEndTimeInFuture(long endTime) {
        // Strictly after now in CET; an instant equal to now returns false.
        Calendar cal = getCurrentCalendar();
        cal.setTimeInMillis(endTime);
        Date endDate = cal.getTime();
        //check Date is later than now
        return endDate.after (getCurrentDate());
    }

    /**
     * To get date in the format of 21:20 format.
     *
     * @param timeInMillis : time in millis.
     */
    public static String getTime(long timeInMillis) {
        // Uses the device default zone, not CET as the other helpers do, e.g. millis for a moment
        // format as "21:20".
        @SuppressLint("SimpleDateFormat") Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    public static String getOfferDateStringFromDate(Date date) {
        // Two-digit year with an abbreviated month name in the default locale.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy",  Locale.getDefault());
        return sdf.format(date);
    }
}
