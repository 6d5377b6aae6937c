/*
 * Backs an event list view: getView binds each shown event's image, name, description, performer,
 * prices and distance into a recycled row. The adapter keeps two lists. originalEventList holds
 * the full data set, and eventList holds what is shown. notifyDataSetChanged(List) replaces both
 * and rebuilds the cached category, city and date values. filterList narrows eventList from the
 * full set by search term, categories, cities and dates. getCategoryList, getCityList and
 * getDateList work out which values are still selectable under the other active filters, with
 * getFilterList doing the work.
 */
package com.mividex.ui.events;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.api.model.Event;
import com.mividex.core.api.model.EventsLocations;
import com.mividex.core.api.model.Price;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.HoricaUtils;
import com.mividex.ui.utils.AppUtils;
import com.mividex.ui.utils.DateSort;
import com.mividex.ui.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nl.mividex.lib.image.ImageLoader;

/**
 * BaseAdapter to load data from the list
 *
 */
public class EventAdapter extends BaseAdapter {

    /**
     * Used only by getView to inflate new rows when no view can be recycled.
     */
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Rows currently shown. getCount, getItem and getView read it, and filterList and
     * notifyDataSetChanged(List) replace it.
     */
    private List<Event> eventList;
    /**
     * Full unfiltered data that every filter and value-list method reads. It starts as an empty
     * list and only notifyDataSetChanged(List) replaces it.
     */
    private List<Event> originalEventList = new ArrayList<>();
    /**
     * Distinct, sorted filter values rebuilt by updateFilterData. The getXxxList methods return
     * copies of these when no other filter is active.
     */
    private List<String> allCatrgories = new ArrayList<>();
    private List<String> allCities = new ArrayList<>();
    private List<String> allDates = new ArrayList<>();

    /**
     * Stores the list only as the shown list. originalEventList and the value caches stay empty
     * until notifyDataSetChanged(List) is called.
     */
    public EventAdapter(Context context, List<Event> eventList) {
        this.eventList = eventList;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Walks every event to collect its category, its location cities and its location start dates.
     * It also rewrites the data along the way: a location with an empty city gets the nationwide
     * string as its city, and a non-null but empty location list gets one nationwide location
     * added. The city filters can then match such events.
     */
    private void updateFilterData() {

        allCatrgories.clear();
        allCities.clear();
        allDates.clear();
        for (Event item : eventList) {
            if (item.getCategory() != null) {
                allCatrgories.add(item.getCategory());
            }

            // An event whose location list is null is skipped here. It adds no city or date and
            // keeps its null list.
            List<EventsLocations> eventsLocations = item.getLocations();
            if (eventsLocations != null && eventsLocations.size() > 0) {

                for (EventsLocations eventsLocation : eventsLocations) {

                    if (!TextUtils.isEmpty(eventsLocation.getCity())) {
                        allCities.add(eventsLocation.getCity());
                    } else {
                        eventsLocation.setCity(mContext.getString(R.string.nationwide));
                        allCities.add(mContext.getString(R.string.nationwide));
                    }

                    // Dates are collected as the display strings from DateUtils, the same form
                    // filterDate and hasDateTime compare against.
                    if (eventsLocation.getStartDateTime() != null) {
                        allDates.add(DateUtils.getDateStringFromDate(eventsLocation.getStartDateTime()));
                    }
                }
            } else {
                if (eventsLocations != null) {
                    EventsLocations locations = new EventsLocations();
                    locations.setCity(mContext.getString(R.string.nationwide));
                    eventsLocations.add(locations);
                    item.setLocations(eventsLocations);
                    allCities.add(mContext.getString(R.string.nationwide));
                }
            }
        }


        // Duplicates are removed first and the lists sorted after. Categories and cities sort
        // case-insensitively, and dates sort with DateSort.
        allCatrgories = CoreUtils.removeDuplicate(allCatrgories);
        allCities = CoreUtils.removeDuplicate(allCities);
        allDates = CoreUtils.removeDuplicate(allDates);
        Collections.sort(allCatrgories, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(allCities, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(allDates, new DateSort());
    }

    @Override
    public int getCount() {
        return eventList.size();
    }

    @Override
    public Event getItem(int position) {
        return eventList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across filtering.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        final Event currentSTCEvent = getItem(position);

        // Standard holder pattern: a new row caches its child views in a ViewHolder stored as the
        // view tag, and a recycled row reads them back. Every bound field below is therefore set
        // or hidden on each call, so values from a previous event do not leak into the row.
        if (view == null) {
            view = mInflater.inflate(R.layout.event_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.stcEventImage = (ImageView) view.findViewById(R.id.stcEventImage);
            viewHolder.stcEventTagLine = (TextView) view.findViewById(R.id.stcEventTagLine);
            viewHolder.stcEventName = (TextView) view.findViewById(R.id.stcEventName);
            viewHolder.stcEventPerformedBy = (TextView) view.findViewById(R.id.stcEventPerformedBy);
            viewHolder.stcEventPrice = (TextView) view.findViewById(R.id.stcEventPrice);
            viewHolder.stcEventFromOrOffer = (TextView) view.findViewById(R.id.stcEventFromOrOffer);
            viewHolder.txtEventDistance = (TextView) view.findViewById(R.id.txtEventDistance);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The distance view is only shown while location is enabled. Only the first location of
        // an event is used.
        if (CoreUtils.getLocationService().isLocationEnable()) {

            final List<EventsLocations> eventsLocations = currentSTCEvent.getLocations();
            if (eventsLocations != null && eventsLocations.size() > 0) {

                // Only the first location is checked, and both the device position and that
                // location must pass isLatLongIsVailid.
                if (isLatLongIsVailid(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(),
                    eventsLocations.get(0).getLatitude(), eventsLocations.get(0).getLongitude())) {
                    try {
                        viewHolder.txtEventDistance.setText(HoricaUtils.getMerchantDistanceString(CoreUtils.getLocationService().getNL_LATITUDE(),
                            CoreUtils.getLocationService().getNL_LONGITUDE(), eventsLocations.get(0).getLatitude(), eventsLocations.get(0).getLongitude()));
                        viewHolder.txtEventDistance.setVisibility(View.VISIBLE);
                    } catch (NumberFormatException e) {
                        Log.e(EventAdapter.class.getSimpleName(), "cannot parse location");
                        viewHolder.txtEventDistance.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.txtEventDistance.setVisibility(View.GONE);
                }
            } else {
                viewHolder.txtEventDistance.setVisibility(View.GONE);
            }
        } else {
            viewHolder.txtEventDistance.setVisibility(View.GONE);
        }

        if (currentSTCEvent != null) {

            // Surrounding whitespace in the thumbnail URL is removed before loading, and the
            // events icon is used as the fallback image.
            if (!TextUtils.isEmpty(currentSTCEvent.getThumbImage())) {
                ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(AppUtils.removeWhiteSpace(currentSTCEvent.getThumbImage()),
                    viewHolder.stcEventImage, R.drawable.events_icon);
            } else {
                viewHolder.stcEventImage.setImageResource(R.drawable.events_icon);
            }
            viewHolder.stcEventName.setText(currentSTCEvent.getEventName());
            viewHolder.stcEventTagLine.setText(currentSTCEvent.getDescription());


            // The performer is hidden when it equals the event name, ignoring case. INVISIBLE
            // keeps its space in the layout, so rows keep the same height.
            if (currentSTCEvent.getEventName().equalsIgnoreCase(currentSTCEvent.getPerformer())) {
                viewHolder.stcEventPerformedBy.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.stcEventPerformedBy.setText(currentSTCEvent.getPerformer());
                viewHolder.stcEventPerformedBy.setVisibility(View.VISIBLE);
            }

            // The secondary price label is filled only when the event does not have multiple
            // tickets with the same price. Otherwise the label is cleared.
            if (!currentSTCEvent.isMultipleTicketsWithSamePrice()) {

                if (currentSTCEvent.getToPrice() != null) {
                    viewHolder.stcEventFromOrOffer.setText(CoreUtils.priceFormat(mContext,
                        currentSTCEvent.getToPrice().getCurrency(), String.valueOf(currentSTCEvent.getToPrice().getAmount())));

                    // A higher "to" price than "from" price is drawn struck through in black, as
                    // the old price next to the offer. Example: to 25, from 20 shows 25 struck
                    // through beside 20. Otherwise the strike flag is cleared and the hint colour
                    // used, so a recycled row loses any earlier strike.
                    if (currentSTCEvent.getToPrice() != null && currentSTCEvent.getFromPrice() != null
                        && currentSTCEvent.getToPrice().getAmount() > currentSTCEvent.getFromPrice().getAmount()) {
                        viewHolder.stcEventFromOrOffer.setPaintFlags(viewHolder.stcEventFromOrOffer.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        viewHolder.stcEventFromOrOffer.setTextColor(mContext.getResources().getColor(android.R.color.black));
                    } else {
                        viewHolder.stcEventFromOrOffer.setPaintFlags(viewHolder.stcEventFromOrOffer.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        viewHolder.stcEventFromOrOffer.setTextColor(mContext.getResources().getColor(R.color.hint_text_color));
                    }

                } else {
                    // With no "to" price, the label shows the "from" text instead. Setting the
                    // paint flags to 0 clears strike-through along with any other flag.
                    viewHolder.stcEventFromOrOffer.setText(R.string.from);
                    viewHolder.stcEventFromOrOffer.setTextColor(mContext.getResources().getColor(R.color.primary_color));
                    viewHolder.stcEventFromOrOffer.setPaintFlags(0);
                }
            } else {
                viewHolder.stcEventFromOrOffer.setText("");
            }

            Price stcEventPrice = currentSTCEvent.getFromPrice();
            // The secondary label is only visible when a "from" price exists, even though its text
            // was set above.
            if (stcEventPrice != null) {
                viewHolder.stcEventPrice.setText(CoreUtils.priceFormat(mContext,
                    stcEventPrice.getCurrency(), String.valueOf(stcEventPrice.getAmount())));
                viewHolder.stcEventFromOrOffer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.stcEventFromOrOffer.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Replaces both the shown and the full list with the same instance and rebuilds the value
     * caches before refreshing. Filtering later builds new lists, so the shared instance is not
     * altered by filterList.
     */
    public void notifyDataSetChanged(List<Event> listEvent) {
        eventList = listEvent;
        originalEventList = eventList;
        updateFilterData();
        notifyDataSetChanged();
    }

    /**
     * Chooses which value getFilterList collects. DATE is handled by its default branch.
     */
    public static enum EventFilterType {
        CATEGORY,
        CIITY,
        DATE
    }

    /**
     * Filters in order: the search term first narrows the full list, then categories, then cities
     * and dates. Null lists and an empty search restore the full list at once. Empty but non-null
     * lists fall through the loop and keep every searched event. If originalEventList is null, the
     * shown list becomes empty.
     */
    public void filterList(List<String> categoryList, List<String> cityList, List<String> dateList, final String searchTerm) {
        List<Event> currentFilter = new ArrayList<>();

        if (originalEventList != null) {

            if (TextUtils.isEmpty(searchTerm) && categoryList == null && cityList == null && dateList == null) {
                eventList = originalEventList;
                notifyDataSetChanged();
                return;
            }

            final List<Event> filterEvents;
            List<Event> tempEvents;

            if (!TextUtils.isEmpty(searchTerm)) {
                filterEvents = getListSearchFilter(originalEventList, searchTerm);
            } else {
                filterEvents = null;
            }

            if (filterEvents != null) {
                tempEvents = filterEvents;
            } else {
                tempEvents = originalEventList;
            }

            if (tempEvents != null) {
                for (Event eventObj : tempEvents) {

                    if (categoryList != null && !categoryList.isEmpty()) {

                        for (String category : categoryList) {
                            // Categories match ignoring case. Inside a matching category, city and
                            // date are checked with the same rules as when no category is given.
                            if (category.equalsIgnoreCase(eventObj.getCategory())) {

                                // With both cities and dates given, a single location has to match
                                // both, so filterByDateAndCity is used rather than chaining
                                // filterCity and filterDate.
                                if (cityList != null && !cityList.isEmpty() && dateList != null && !dateList.isEmpty()) {
                                    filterByDateAndCity(eventObj, cityList, dateList, currentFilter);
                                } else if (cityList != null && !cityList.isEmpty()) {
                                    filterCity(eventObj, cityList, currentFilter);

                                } else if (dateList != null && !dateList.isEmpty()) {
                                    filterDate(eventObj, dateList, currentFilter);

                                } else {
                                    currentFilter.add(eventObj);
                                }
                            }

                        }
                    } else {

                        if (cityList != null && !cityList.isEmpty() && dateList != null && !dateList.isEmpty()) {
                            filterByDateAndCity(eventObj, cityList, dateList, currentFilter);
                        } else if (cityList != null && !cityList.isEmpty()) {
                            filterCity(eventObj, cityList, currentFilter);

                        } else if (dateList != null && !dateList.isEmpty()) {
                            filterDate(eventObj, dateList, currentFilter);

                        } else {
                            currentFilter.add(eventObj);
                        }
                    }
                }
            }
        }
        eventList = currentFilter;
        notifyDataSetChanged();
    }

    /**
     * City match is exact and case-sensitive. The event is added at most once. An event without a
     * location list never matches.
     */
    private void filterCity(Event event, List<String> cityList, List<Event> currentFilter) {
        List<EventsLocations> eventsLocations = event.getLocations();
        if (eventsLocations == null) {
            return;
        }
        for (EventsLocations eventsLocation : eventsLocations) {
            if (cityList.contains(eventsLocation.getCity())) {
                if (!currentFilter.contains(event)) {
                    currentFilter.add(event);
                }
            }
        }
    }

    /**
     * An event matches when any of its locations has a start date whose DateUtils string is in
     * dateList. Locations without a start date are ignored. The event is added at most once.
     */
    private void filterDate(Event event, List<String> dateList, List<Event> currentFilter) {
        List<EventsLocations> eventsLocations = event.getLocations();
        if (eventsLocations == null) {
            return;
        }
        for (EventsLocations eventsLocation : eventsLocations) {
            if (eventsLocation.getStartDateTime() != null && dateList.contains(DateUtils.getDateStringFromDate(eventsLocation.getStartDateTime()))) {
                if (!currentFilter.contains(event)) {
                    currentFilter.add(event);
                }
            }
        }
    }

    /**
     * City and date must hold for the same location. Example: an event in city A on date X and
     * city B on date Y does not match cities [A] with dates [Y]. An empty city or date list adds
     * nothing.
     */
    public void filterByDateAndCity(Event event, List<String> cityList, List<String> dateList, List<Event> currentFilter) {
        List<EventsLocations> eventsLocations = event.getLocations();

        if (eventsLocations != null && !cityList.isEmpty() && !dateList.isEmpty()) {

            for (EventsLocations eventsLocation : eventsLocations) {
                if (cityList.contains(eventsLocation.getCity()) && eventsLocation.getStartDateTime() != null &&
                    dateList.contains(DateUtils.getDateStringFromDate(eventsLocation.getStartDateTime()))) {
                    if (!currentFilter.contains(event)) {
                        currentFilter.add(event);
                    }
                }
            }
        }
    }

    /**
     * Returns a new list, in input order, of the events whose name, performer or tag line contains
     * the term. The comparison is lower-cased in the default locale, so it ignores case. Empty
     * fields are skipped.
     */
    private List<Event> getListSearchFilter(List<Event> list, final String filterString) {
        List<Event> tempSearchFilter = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            final Event tempEvent = list.get(i);

            // search by event name, performer, tagline
            if ((!TextUtils.isEmpty(tempEvent.getEventName()) && tempEvent.getEventName().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault()))) ||
                (!TextUtils.isEmpty(tempEvent.getPerformer()) && tempEvent.getPerformer().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault()))) ||
                (!TextUtils.isEmpty(tempEvent.getTagLine()) && tempEvent.getTagLine().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault())))) {


                tempSearchFilter.add(tempEvent);

            }
        }
        return tempSearchFilter;
    }


    /**
     * Uses the cached categories when no city, date or search is active. Otherwise it collects
     * them from getFilterList. The computed list is de-duplicated but not sorted, unlike the
     * cached one.
     */
    public ArrayList<String> getCategoryList(List<String> cityList, List<String> dateList,
                                             String searchString) {
        ArrayList<String> categories;

        if ((cityList != null && !cityList.isEmpty()) || (dateList != null && !dateList.isEmpty())
            || !TextUtils.isEmpty(searchString)) {
            categories = CoreUtils.removeDuplicate(getFilterList(EventFilterType.CATEGORY, null, dateList,
                cityList, searchString));
        } else {
            categories = new ArrayList<>(allCatrgories);
        }
        return categories;
    }

    /**
     * Same rule as getCategoryList, but based on the category, date and search filters, with the
     * city filter itself left out.
     */
    public ArrayList<String> getCityList(List<String> categoryList, List<String> dateList,
                                         String searchString) {
        ArrayList<String> cities;

        if ((dateList != null && !dateList.isEmpty()) || (categoryList != null && !categoryList.isEmpty())
            || !TextUtils.isEmpty(searchString)) {
            cities = CoreUtils.removeDuplicate(getFilterList(EventFilterType.CIITY, categoryList, dateList,
                null, searchString));
        } else {
            cities = new ArrayList<>(allCities);
        }
        return cities;
    }

    /**
     * Same rule as getCategoryList, but based on the category, city and search filters, with the
     * date filter itself left out.
     */
    public ArrayList<String> getDateList(List<String> categoryList, List<String> cityList,
                                         String searchString) {
        ArrayList<String> dates;

        if ((cityList != null && !cityList.isEmpty()) || (categoryList != null && !categoryList.isEmpty())
            || !TextUtils.isEmpty(searchString)) {
            dates = CoreUtils.removeDuplicate(getFilterList(EventFilterType.DATE, categoryList, null,
                cityList, searchString));
        } else {
            dates = new ArrayList<>(allDates);
        }

        return dates;
    }

    /**
     * Starts from the search results, or from a copy of the full list. It then collects one kind
     * of value from every location that passes the other two kinds of filter. A null or empty
     * filter list accepts any value. Duplicates are left to the callers to remove.
     */
    private ArrayList<String> getFilterList(EventFilterType filterType, List<String> categoryList,
                                            List<String> dateList, List<String> cityList,
                                            final String searchString) {

        ArrayList<String> filter = new ArrayList<>();
        final List<Event> eventlList;
        if (!TextUtils.isEmpty(searchString)) {
            eventlList = getListSearchFilter(originalEventList, searchString);
        } else {
            eventlList = new ArrayList<>(originalEventList);
        }

        switch (filterType) {
            case CATEGORY:
                for (Event item : eventlList) {
                    if (item.getCategory() != null) {

                        List<EventsLocations> eventsLocations = item.getLocations();
                        if (eventsLocations != null) {

                            for (EventsLocations eventsLocation : eventsLocations) {

                                // A category is added at most once per event, because the loop
                                // breaks at its first matching location.
                                if (hasCity(eventsLocation, cityList) && hasDateTime(eventsLocation, dateList)) {
                                    filter.add(item.getCategory());
                                    break;
                                }
                            }
                        }
                    }
                }
                break;

            case CIITY:
                for (Event item : eventlList) {
                    List<EventsLocations> eventsLocations = item.getLocations();
                    if (eventsLocations != null) {

                        for (EventsLocations eventsLocation : eventsLocations) {

                            // Each matching location adds its city. Since hasCategory rejects an
                            // empty category, events without one never add cities.
                            if (hasDateTime(eventsLocation, dateList)) {

                                if (hasCategory(item.getCategory(), categoryList)) {

                                    if (!TextUtils.isEmpty(eventsLocation.getCity())) {
                                        filter.add(eventsLocation.getCity());
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            default:
                for (Event item : eventlList) {
                    List<EventsLocations> eventsLocations = item.getLocations();
                    if (eventsLocations != null) {

                        for (EventsLocations eventsLocation : eventsLocations) {

                            // A location without a start date adds no date even when city and
                            // category match.
                            if (hasCity(eventsLocation, cityList) && hasCategory(item.getCategory(), categoryList)) {

                                if (eventsLocation.getStartDateTime() != null) {

                                    filter.add(DateUtils.getDateStringFromDate(eventsLocation.getStartDateTime()));
                                }
                            }
                        }
                    }
                }
                break;
        }
        return filter;
    }

    /**
     * An empty category never matches. Otherwise a null or empty list accepts it, or an exact,
     * case-sensitive entry must exist, unlike the case-insensitive category check in filterList.
     */
    private boolean hasCategory(String category, List<String> categories) {
        if (!TextUtils.isEmpty(category) &&
            (categories == null || categories.isEmpty() || categories.contains(category))) {
            return true;
        }
        return false;
    }

    /**
     * A location without a city never matches, even with no city filter. updateFilterData replaces
     * empty cities with the nationwide string, so after that step such locations do match.
     */
    private boolean hasCity(EventsLocations eventsLocation, List<String> cities) {
        if (!TextUtils.isEmpty(eventsLocation.getCity()) &&
            (cities == null || cities.isEmpty() || cities.contains(eventsLocation.getCity()))) {
            return true;
        }
        return false;
    }

    /**
     * A daily location always matches, whatever its date. Example: with dates [X], a daily
     * location starting on Y still counts, and so does a daily one without a start date.
     */
    private boolean hasDateTime(EventsLocations eventsLocation, List<String> dates) {
        if (eventsLocation.getStartDateTime() != null &&
            (dates == null || dates.isEmpty() ||
                dates.contains(DateUtils.getDateStringFromDate(eventsLocation.getStartDateTime())))) {
            return true;
        }
        return eventsLocation.isDaily();
    }

    /**
     * Returns the shown list itself, the same object getView reads.
     */
    public List<Event> getCurrentFilterList() {
        return eventList;
    }

    /**
     * A coordinate pair of exactly (0, 0) counts as unknown. A pair is usable if either value is
     * non-zero, so (52.3, 0) passes.
     */
    private boolean isLatLongIsVailid(double currentLatitude, double currentLongitude,
                                      double toLatititude, double toLongitude) {
        return (currentLatitude != 0 || currentLongitude != 0) && (toLatititude != 0 || toLongitude != 0);
    }

    /**
     * Child views of one row, looked up once at inflation and kept as the row's tag.
     */
    private static final class ViewHolder {
        private ImageView stcEventImage;
        private TextView stcEventName;
        private TextView stcEventTagLine;
        private TextView stcEventPerformedBy;
        private TextView stcEventPrice;
        private TextView stcEventFromOrOffer;
        private TextView txtEventDistance;
    }
}
