/*
 * Shows one performance of an event by filling the performance, event and category state that
 * BaseEventFragment works with. onCreate reads the event and the chosen performance id from the
 * arguments, finds that performance, then looks for the category whose id equals the performance
 * id. onResume titles the screen with the found performance's location name.
 */
package com.mividex.ui.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.Event;
import com.mividex.core.api.model.EventsPerformances;
import com.mividex.core.api.model.PerformanceLocation;
import com.mividex.ui.BaseEventFragment;

import java.util.Iterator;
import java.util.List;

/**
 * Shows detail of performance of an event.
 */
public class EventPerformanceDetail extends BaseEventFragment {

    /**
     * Creates view and returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Called when fragment becomes visible. Sets the title to the performance location name.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The title is set only while the fragment is marked visible, so a hidden instance does
        // not overwrite the title of the one on screen.
        if (eventPerformances != null && getUserVisibleHint()) {
            PerformanceLocation performanceLocation = eventPerformances.getLocation();
            if (performanceLocation != null) {
                setTitle(performanceLocation.getName());
            }
        }
    }

    /**
     * Called when fragment is created. Looks up the selected performance and its category from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marked as a non-voucher detail before any arguments are read.
        setIsEventVoucher(false);
        if (getArguments() != null) {
            // The performance id arrives as a serializable string; eventDetail is read without a
            // null check and used directly below.
            String selectedPerformance = (String) getArguments().getSerializable("stcEventPerformanceObj");
            eventDetail = (Event) getArguments().getSerializable("stcEventDetailObj");
            List<EventsPerformances> performances = eventDetail.getPerformances();
            for (EventsPerformances tempPerformance : performances) {
                // The first performance whose id matches, ignoring case, wins; null entries are
                // skipped, and with no match everything below is skipped.
                if (tempPerformance != null && tempPerformance.getId().equalsIgnoreCase(selectedPerformance)) {
                    eventPerformances = tempPerformance;
                    break;
                }
            }
            if (eventPerformances != null) {
                // The base class's section map is built only once a performance has been found.
                setSectionProductMap();
                Iterator<Category> iterator = eventDetail.getCategories().iterator();
                while (iterator.hasNext()) {
                    Category category = iterator.next();
                    // The category is found by comparing its id with the performance's id, not
                    // with the event's, and the first match is kept.
                    if (category != null && category.getId().equalsIgnoreCase(eventPerformances.getId())) {
                        selectedCategory = category;
                        break;
                    }
                }
            }
        }
    }
}
