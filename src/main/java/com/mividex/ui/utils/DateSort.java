/*
 * Orders date strings in ascending chronological order. It is used as a Comparator, for example
 * for sorting lists or ordered collections. A null or otherwise failing input is logged and
 * treated as equal.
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
 * Compares date strings in dd-MM-yyyy format; unparseable dates compare as equal.
 */
public class DateSort implements Comparator<String>, Serializable {


    /**
     * One formatter per comparator instance, reused by every compare call.
     */
    private SimpleDateFormat eventDateFormatter = new SimpleDateFormat("dd-MM-yyyy");

    @Override
    public int compare(String str1, String str2) {
        int flag=0;
        try {
            Date d1 = eventDateFormatter.parse(str1);
            Date d2 = eventDateFormatter.parse(str2);

             flag = d1.compareTo(d2);

        } catch (ParseException e) {
            Log.e(TicketListFragment.class.getName(), e.getMessage());
        } catch (Exception ex) {
            Log.e(TicketListFragment.class.getName(), ex.getMessage());
        }

        return flag;
    }

}
