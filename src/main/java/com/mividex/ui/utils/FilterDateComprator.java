/*
 * Orders date strings by the calendar day they name, for use in sorts. A pair where either string
 * fails to parse compares as equal.
 */
package com.mividex.ui.utils;

import android.util.Log;

import com.mividex.ui.ticket.TicketListFragment;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Comparator to sort date strings in dd-MM-yy format.
 */
public class FilterDateComprator implements Comparator<String>, Serializable {

    private static final String DATE_FORMAT = "dd-MM-yy";

    @Override
    public int compare(String sDate1, String sDate2) {
        // Stays 0 when parsing fails, so a pair with an unparseable string counts as a tie and
        // only the log records the failure.
        int result = 0;
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_FORMAT);
            Date date1 = sdf1.parse(sDate1);
            SimpleDateFormat sdf2 = new SimpleDateFormat(DATE_FORMAT);
            Date date2 = sdf2.parse(sDate2);
            result = date1.compareTo(date2);
        } catch (ParseException e) {
            Log.e(TicketListFragment.class.getName(), e.getMessage());
        } catch (Exception e) {
            Log.e(TicketListFragment.class.getName(), e.getMessage());
        }
        return result;
    }
}
