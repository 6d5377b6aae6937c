package com.mividex.ui.model;

import android.text.TextUtils;

import com.mividex.core.api.utils.Log;

import java.io.Serializable;

/**
 * Implements {@link Serializable}
 * This class is used to hold time information
 */
public class FilterTimeObj implements Serializable {

    private static final long serialVersionUID = -8279815435529183963L;
    // the time in minutes since 00:00
    private long timeInMin;
    /**
     * Type {@link String}
     */
    private String displayName;
    /**
     * Type {@link String}
     */
    private String timeString;

    /**
     * The setter changes only the minute value; timeString and displayName keep the text that was
     * parsed.
     */
    public long getTimeInMin() {
        return timeInMin;
    }

    /**
     * Sets the time in minutes since 00:00
     *
     * @param timeIn
     */
    public void setTimeInMin(long timeIn) {
        timeInMin = timeIn;
    }

    /**
     * Parameterized Constructor
     *
     * @param timeString
     */
    public FilterTimeObj(String timeString) {
        initObject(timeString);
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
    public String getTimeString() {
        return timeString;
    }

    /**
     * Initialize current class object
     *
     * @param timeString
     */
    private void initObject(String timeString) {
        // timeInMin is still 0 in a new object, so the string is always parsed.
        if (timeInMin < 1) {
            timeInMin = parseTime(timeString);
        }
        this.timeString = timeString;
        // The display name is the raw string as given, not reformatted.
        displayName = timeString;

    }

    /**
     * Parses local time
     *
     * @param timeString
     * @return long time in minutes since 00:00
     */
    private long parseTime(String timeString) {
        // Example: "14:30" gives 14 × 60 + 30 = 870 and "9" gives 540. Null or empty gives 0. On a
        // non-numeric part the sum so far is returned: "14:xx" gives 840 and "ab:30" gives 0.
        long calculatedMinute = 0L;
        try {
            if (TextUtils.isEmpty(timeString)) {
                calculatedMinute = 0L;
            } else {
                String[] times = timeString.split(":");
                if (times != null && times.length > 0) {
                    for (int i = 0; i < times.length; i++) {
                        String time = times[i];
                        if (i == 0) {
                            calculatedMinute += Long.parseLong(time) * 60;
                        } else {
                            calculatedMinute += Long.parseLong(time);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("timeString", e.getMessage());
        }

        return calculatedMinute;
    }

    @Override
    public String toString() {
        return !TextUtils.isEmpty(displayName) ? displayName : timeString;
    }
}
