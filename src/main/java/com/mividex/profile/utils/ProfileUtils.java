/*
 * Formats a Date as a day-month-year string using the device's default locale, and returns null
 * when the date is null.
 */
package com.mividex.profile.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileUtils {

    public static String getDateUTC(Date mDate) {
        String toReturn = "";

        if (mDate == null) {
            toReturn = null;
        } else {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                toReturn = sdf.format(mDate);
            } catch (Exception e) {
                // If formatting throws, the error is logged and the method returns the initial
                // empty string rather than null.
                Log.e(ProfileUtils.class.getName(), e.getMessage());
            }
        }

        return toReturn;
    }
}
