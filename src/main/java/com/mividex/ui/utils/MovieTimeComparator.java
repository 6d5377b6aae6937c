/*
 * Orders movies by the earliest show time that matches the selected time and date filters. Movies
 * with no matching show time go after those that have one. Both filters are captured once in the
 * constructor and reused for every comparison.
 */
package com.mividex.ui.utils;

import com.mividex.core.api.model.Movie;
import com.mividex.ui.model.FilterDateObj;
import com.mividex.ui.model.FilterTimeObj;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;

/**
 * Comparator to sort movies by their nearest show time for the selected filters.
 */
public class MovieTimeComparator implements Comparator<Movie>, Serializable {

    private FilterDateObj selectedDate;
    private FilterTimeObj selectedTime;

    public MovieTimeComparator(FilterTimeObj filterTimeObj, FilterDateObj filterDateObj) {
        selectedDate = filterDateObj;
        selectedTime = filterTimeObj;
    }

    @Override
    public int compare(Movie ticketMovie1, Movie ticketMovie2) {
        int result = 1;

        Set<FilterTimeObj> set1 = AppUtils.getNearestFilterTime(ticketMovie1, selectedTime, selectedDate);
        Set<FilterTimeObj> set2 = AppUtils.getNearestFilterTime(ticketMovie2, selectedTime, selectedDate);

        FilterTimeObj tempObj1 = null;
        FilterTimeObj tempObj2 = null;

        // Only the first element the set's iterator yields is used, rebuilt from its time string.
        if (set1.size() > 0) {
            tempObj1 = new FilterTimeObj(set1.iterator().next().getTimeString());
        }

        if (set2.size() > 0) {
            tempObj2 = new FilterTimeObj(set2.iterator().next().getTimeString());
        }

        // movies without a show time go last
        if (tempObj1 == null) {
            // Two movies without a time tie at 0. When only the first lacks one, the result is 1.
            result = tempObj2 == null ? 0 : 1;
        } else {
            if (tempObj2 == null) {
                result = -1;
            } else {
                // Compares the minute values directly instead of subtracting them; e.g. 600
                // against 615 gives -1, and equal minutes give 0.
                result = tempObj1.getTimeInMin() < tempObj2.getTimeInMin() ? -1 : (tempObj1.getTimeInMin() > tempObj2.getTimeInMin() ? 1 : 0);
            }
        }
        return result;
    }
}
