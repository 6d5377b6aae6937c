/*
 * Holds the user's order-history filter choices in a map keyed by each filter's string name, and
 * fetches the category and license-plate options from the server when constructed. The update
 * methods store a value under its key, or remove the key when given null, so a key being present
 * means that filter is selected. The is…Selected checks and the header builder read that presence.
 * getFinalSelectedFilterValues turns each stored value into a string, joining lists with commas.
 * The load is asynchronous: getCategoryFilter and getParkingFilter return null until a response
 * arrives, and isFilterLoadingDone becomes true after either success or error.
 */
package nl.mividex.lib.ui.v2.order.history.filter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOMerchantTypeFilter;
import nl.mividex.lib.model.MOTransactionFilter;

public class OrderHistoryFilters {

    /**
     * Keys are FilterKey names; values are whatever the update methods received (strings for dates
     * and search, a category list, any object for parking), never null when set through
     * updateValueInFilter.
     */
    private Map<String, Object> filterMapping;
    /**
     * Set to false when the request starts and to true by either callback, so true does not mean
     * the options were received.
     */
    private boolean filterLoadingDone;
    /**
     * Stays null until a successful response and is left unchanged by an error.
     */
    private MOTransactionFilter filterResponse;

    public boolean isFilterLoadingDone() {
        return filterLoadingDone;
    }

    /**
     * Maps each filter to the string key used in the selection map and in the flattened output of
     * getFinalSelectedFilterValues.
     */
    public enum FilterKey {
        PARKING("licensePlates"), CATEGORY("merchantTypeIds"), START_DATE("fromDate"), END_DATE("toDate"), SEARCH("term");

        private String name;
        /**
         * Built by the static block once all constants exist; fromName returns null for any name
         * not listed here.
         */
        private static Map<String, FilterKey> nameToEnumMapping;

        FilterKey(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public static FilterKey fromName(String name) {
            return nameToEnumMapping.get(name);

        }

        static {
            nameToEnumMapping = new HashMap<String, FilterKey>();
            FilterKey[] values = values();
            for (FilterKey filterKeyEnum : values) {
                nameToEnumMapping.put(filterKeyEnum.name, filterKeyEnum);
            }
        }
    }

    /**
     * The server request starts immediately, so every new instance issues its own fetch.
     */
    public OrderHistoryFilters(@NonNull Context mContext) {
        super();
        filterMapping = new HashMap<String, Object>();
        Log.e("Package", mContext.getPackageName());
        loadFilterDataFromServer(mContext);
    }

    /**
     * Example: PARKING holding ["AB-12","CD-34"] yields "licensePlates" -> "AB-12,CD-34". Category
     * entries are joined through their toString. An empty list yields null, and non-list values
     * use toString directly.
     */
    public Map<String, String> getFinalSelectedFilterValues() {
        Map<String, String> finalValue = new HashMap<String, String>();

        for (String key : filterMapping.keySet()) {
            Object value = filterMapping.get(key);

            if (value instanceof List<?>) {
                String listValues = null;
                for (Object lv : (List<?>) value) {
                    // An empty first string is dropped, because the next element replaces it
                    // rather than being appended after a comma.
                    if (TextUtils.isEmpty(listValues)) {
                        listValues = lv.toString();
                    } else {
                        listValues += "," + lv.toString();
                    }
                }
                finalValue.put(key, listValues);
            } else {
                finalValue.put(key, value.toString());
            }
        }

        return finalValue;
    }

    /**
     * Returns the live map, so changes through it alter the selection seen by every other method.
     */
    public Map<String, Object> getFiltersMapping() {
        return filterMapping;
    }

    public List<String> getAllSelectedFilterKeys() {
        return new ArrayList<String>(filterMapping.keySet());
    }

    /**
     * Returns the removed value, or null if that filter was not set.
     */
    public Object clearFilterSelection(@NonNull FilterKey key) {
        return filterMapping.remove(key.getName());
    }

    public void clearAllSelection() {
        filterMapping.clear();
    }

    public void updateSelectedParkingFilterValue(@Nullable Object value) {
        updateValueInFilter(FilterKey.PARKING, value);
    }

    public void updateSelectedCategoryFilterValue(@Nullable List<MOMerchantTypeFilter> values) {
        updateValueInFilter(FilterKey.CATEGORY, values);
    }

    /**
     * Each date is stored separately; a null for either removes only that key, and
     * isDateFilterSelected then reports false.
     */
    public void updateSelectedDateFilterValue(@Nullable String startDate, @Nullable String endDate) {
        updateValueInFilter(FilterKey.START_DATE, startDate);
        updateValueInFilter(FilterKey.END_DATE, endDate);
    }

    public void updateSelectedSearchFilterValue(@Nullable String value) {
        updateValueInFilter(FilterKey.SEARCH, value);
    }

    private void updateValueInFilter(@NonNull FilterKey key, @Nullable Object value) {
        if (value != null) {
            filterMapping.put(key.getName(), value);
        } else {
            clearFilterSelection(key);
        }
    }

    public Object getSelectedFilterValueForKey(@NonNull FilterKey key) {
        return filterMapping.get(key.getName());
    }

    public boolean isAnyFilterSelected() {
        return isParkingFilterSelected() || isCategoryFilterSelected() || isDateFilterSelected() || isSearchFilterSelected();
    }

    /**
     * Search is not part of this check, unlike isAnyFilterSelected.
     */
    public boolean isAllFilterSelected() {
        return isParkingFilterSelected() && isCategoryFilterSelected() && isDateFilterSelected();
    }

    private boolean isOnlyDateFilterSelected() {
        return !isParkingFilterSelected() && !isCategoryFilterSelected() && isDateFilterSelected();
    }

    public boolean isParkingFilterSelected() {
        return getSelectedFilterValueForKey(FilterKey.PARKING) != null;
    }

    public boolean isCategoryFilterSelected() {
        return getSelectedFilterValueForKey(FilterKey.CATEGORY) != null;
    }

    public boolean isDateFilterSelected() {
        // A date filter counts only when both ends are present.
        return getSelectedFilterValueForKey(FilterKey.START_DATE) != null
                && getSelectedFilterValueForKey(FilterKey.END_DATE) != null;
    }

    public boolean isSearchFilterSelected() {
        return getSelectedFilterValueForKey(FilterKey.SEARCH) != null;
    }

    private void loadFilterDataFromServer(@NonNull Context mContext) {
        filterLoadingDone = false;

        MyOrder.getInstance().getTransactionHistoryFilters(
                new Response.Listener<MOTransactionFilter>() {
                    @Override
                    public void onResponse(MOTransactionFilter response) {
                        filterResponse = response;
                        filterLoadingDone = true;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("FilterError", String.valueOf(error.getMessage()));
                        filterLoadingDone = true;
                    }
                },
                mContext
        );
    }

    public List<MOMerchantTypeFilter> getCategoryFilter() {
        return filterResponse != null ? filterResponse.getMerchantTypeFilters() : null;
    }

    public List<String> getParkingFilter() {
        return filterResponse != null ? filterResponse.getLicensePlatesFilters() : null;
    }

    /**
     * Example: plates ["AB-12","CD-34"] and category [Food] with no dates gives the filtered
     * string, a space, the filteredby format applied to "AB-12, CD-34", then ", Food". With no
     * filter at all the lasttransactions string is returned.
     */
    public String calculateListHeaderBySelectedFilter(@NonNull Context mContext) {

        if (!isAnyFilterSelected()) {
            return mContext.getString(R.string.lasttransactions);
        } else {
            // Only its size is read, to decide whether a later part needs a leading comma.
            List<Object> values = new ArrayList<Object>();

            StringBuilder title = new StringBuilder();
            title.append(mContext.getString(R.string.filtered)).append(" ");

            // Adding License plates to the list
            if (isParkingFilterSelected()) {
                Object licensePlates = getSelectedFilterValueForKey(FilterKey.PARKING);

                // A list is joined with ", "; any other object is shown through its toString.
                if (licensePlates instanceof List<?>) {
                    String plates = null;
                    for (Object lp : (List<?>) licensePlates) {
                        if (plates == null) {
                            plates = lp.toString();
                        } else {
                            plates += ", " + lp.toString();
                        }
                    }

                    title.append(mContext.getString(R.string.filteredby, plates));
                } else {
                    title.append(mContext.getString(R.string.filteredby, licensePlates.toString()));
                }

                values.add(getSelectedFilterValueForKey(FilterKey.PARKING));
            }

            // Adding Categories to the list
            if (isCategoryFilterSelected()) {

                // When plates came first, categories are appended as plain names after a comma
                // instead of through the filteredby format.
                title.append(
                        values.size() > 0
                                ? ", " + getSelectedCategoryFilterString()
                                : mContext.getString(R.string.filteredby, getSelectedCategoryFilterString())
                );

                values.add(getSelectedCategoryFilterString());
            }

            if (isDateFilterSelected()) {
                // The filtereduntil format receives the start date and the end date, in that
                // order.
                String value = mContext.getString(R.string.filtereduntil,
                                getSelectedFilterValueForKey(FilterKey.START_DATE),
                                getSelectedFilterValueForKey(FilterKey.END_DATE));

                // The date part gets a comma only when plates or categories were already added.
                if (values.size() > 0) {
                    value = ", " + value;
                }

                title.append(value);
            }

            return title.toString();
        }
    }

    /**
     * The unchecked cast assumes CATEGORY was stored by updateSelectedCategoryFilterValue as a
     * list of MOMerchantTypeFilter; it returns null for an empty list and joins names with ", ".
     */
    private String getSelectedCategoryFilterString() {
        final List<MOMerchantTypeFilter> values = (List<MOMerchantTypeFilter>) getSelectedFilterValueForKey(FilterKey.CATEGORY);
        String listValues = null;
        for (MOMerchantTypeFilter lv : values) {
            if (TextUtils.isEmpty(listValues)) {
                listValues = lv.getName();
            } else {
                listValues += ", " + lv.getName();
            }
        }

        return listValues;
    }
}
