/*
 * Shows a filterable list of events loaded from the events API for the device's position, and
 * opens an event detail screen when an event is picked. onCreate reads an optional event id and
 * merchant type from the arguments, onCreateView wires the list, three filter buttons and a search
 * box, and onActivityCreated starts the load. The three selection lists and the search text are
 * shared state: every keystroke and every confirmed filter dialog calls doFilter, which hands all
 * four to the adapter together. When the loaded events contain the requested event id, the detail
 * screen is opened at once.
 */
package com.mividex.ui.events;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Event;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.ui.dialog.FilterDialogFragment;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.model.MONotification;

/**
 * @category {@link CoreFragment} shows the list of events
 */
public class EventListFragment extends CoreFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EventAdapter stcEventAdapter;
    /**
     * Replaced by each successful response; the adapter only learns of the new contents through
     * notifyDataSetChanged.
     */
    private List<Event> eventList;
    private EditText search;
    private ImageButton btnCategory, btnCity, btnDate;
    /**
     * Values chosen in each filter dialog; a non-empty list gives its button the selected look.
     */
    private List<String> selectedCategories, selectedCities, selectedDateTime;
    private MerchantType currentMerchantType;
    /**
     * Optional id from the arguments; when a loaded event has this id, its detail screen opens
     * without a tap.
     */
    private String eventID;

    /**
     * Will be called when fragment is created. It is called before the onCreateView method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            eventID = getArguments().getString("eventId");
            // Stays null when the argument is absent, and onResume then leaves the title alone.
            currentMerchantType = (MerchantType) getArguments().get("merchantTypeObject");
        }
    }

    /**
     * Called when fragment are created. Here view is inflated from XML and in needed injected with data or other configurations
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_list_fragment, container, false);
        ListView eventListView = (ListView) view.findViewById(R.id.eventsListView);
        View empty = view.findViewById(R.id.empty);
        // The list shows the empty view whenever the adapter has no rows, including before the
        // first response.
        eventListView.setEmptyView(empty);
        btnCategory = (ImageButton) view.findViewById(R.id.btnCategoryFilter);
        btnDate = (ImageButton) view.findViewById(R.id.btnDateFilter);
        btnCity = (ImageButton) view.findViewById(R.id.btnCityFilter);
        search = (EditText) view.findViewById(R.id.eventSearchBox);
        eventList = new ArrayList<>();
        // The adapter starts with the empty list, so the screen renders before any data arrives.
        stcEventAdapter = new EventAdapter(getActivity(), eventList);
        eventListView.setAdapter(stcEventAdapter);
        eventListView.setOnItemClickListener(this);
        // These lists must exist before the button-state calls below read their sizes and before
        // any dialog or text change touches them.
        selectedCategories = new ArrayList<>();
        selectedCities = new ArrayList<>();
        selectedDateTime = new ArrayList<>();

        btnCategory.setOnClickListener(this);
        btnDate.setOnClickListener(this);
        btnCity.setOnClickListener(this);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                /* No implementation needed */
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Filtering runs on every character change, always with the current full text.
                doFilter();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                /* No implementation needed */
            }
        });

        search.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the search action is consumed; for other actions false lets the default
                // handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    result = true;
                    hideSoftInput();
                }
                return result;
            }
        });
        // All three selections are empty here, so each button starts in its unselected look.
        updateCategoryButtonState();
        updateDateTimeButtonState();
        updateCityButtonState();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in onCreateView because the callbacks need the activity
        // for the API call and for changeFragment.
        getEventList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (stcEventAdapter != null) {
            Intent intent = new Intent(IntentEnum.ACTION_EVENT_DETAILS.getActionString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The id is taken from the adapter's row at that position, which may differ from
            // eventList once filtering has removed rows.
            intent.putExtra("id", stcEventAdapter.getItem(position).getId());
            // Copies are passed so the detail screen does not share the fragment's lists; only the
            // city and date selections go along, not the categories.
            intent.putStringArrayListExtra("selectedCityFilter", new ArrayList<>(selectedCities));
            intent.putStringArrayListExtra("selectedDateTimeFilter", new ArrayList<>(selectedDateTime));
            ((FragmentChangeListener) getActivity()).changeFragment(intent);
        }
    }

    /**
     * Each of the three state methods picks the selected drawables when at least one value is
     * chosen, otherwise the plain ones.
     */
    private void updateCategoryButtonState() {
        if (selectedCategories.size() > 0) {
            btnCategory.setBackgroundResource(R.drawable.filter_button_background_selected);
            btnCategory.setImageResource(R.drawable.button_genre_selected);
        } else {
            btnCategory.setBackgroundResource(R.drawable.filter_button_background);
            btnCategory.setImageResource(R.drawable.button_genre);
        }
    }

    private void updateCityButtonState() {
        if (selectedCities.size() > 0) {
            btnCity.setBackgroundResource(R.drawable.filter_button_background_selected);
            btnCity.setImageResource(R.drawable.button_city_selected);
        } else {
            btnCity.setBackgroundResource(R.drawable.filter_button_background);
            btnCity.setImageResource(R.drawable.button_city);
        }
    }

    private void updateDateTimeButtonState() {
        if (selectedDateTime.size() > 0) {
            btnDate.setBackgroundResource(R.drawable.filter_button_background_selected);
            btnDate.setImageResource(R.drawable.button_calender_selected);
        } else {
            btnDate.setBackgroundResource(R.drawable.filter_button_background);
            btnDate.setImageResource(R.drawable.button_calender);
        }
    }

    @Override
    public void onClick(View v) {
        // A new dialog per click; which options it offers and which list its listener updates
        // depend on the clicked button.
        final FilterDialogFragment filterDialog = new FilterDialogFragment();
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.btnCategoryFilter:
                // Options come from the adapter, based on the other two selections and the search
                // text, and the current selection is passed as pre-checked items.
                bundle.putStringArrayList("listObject", stcEventAdapter.getCategoryList(selectedCities, selectedDateTime, search.getText().toString()));
                bundle.putString("stringText", getString(R.string.filtergenre));
                bundle.putStringArrayList("itemChecked", (ArrayList<String>) selectedCategories);
                filterDialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedCategories.clear();
                        // The dialog's result replaces this filter's selection while the other two
                        // stay as they were, so all filters keep combining in doFilter.
                        selectedCategories = filterDialog.getSelectedItems();
                        updateCategoryButtonState();
                        doFilter();
                    }
                });
                break;
            case R.id.btnCityFilter:
                // Same pattern as the category case, with categories and dates as the constraining
                // selections.
                bundle.putStringArrayList("listObject", stcEventAdapter.getCityList(selectedCategories, selectedDateTime, search.getText().toString()));
                bundle.putString("stringText", getString(R.string.filtercity));
                bundle.putStringArrayList("itemChecked", (ArrayList<String>) selectedCities);
                filterDialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedCities.clear();
                        selectedCities = filterDialog.getSelectedItems();
                        updateCityButtonState();
                        doFilter();
                    }
                });
                break;
            case R.id.btnDateFilter:
                // Same pattern again, constrained by the category and city selections.
                bundle.putStringArrayList("listObject", stcEventAdapter.getDateList(selectedCategories, selectedCities, search.getText().toString()));
                bundle.putString("stringText", getString(R.string.filterdate));
                bundle.putStringArrayList("itemChecked", (ArrayList<String>) selectedDateTime);
                filterDialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedDateTime.clear();
                        selectedDateTime = filterDialog.getSelectedItems();
                        updateDateTimeButtonState();
                        doFilter();
                    }
                });
                break;
        }
        filterDialog.setArguments(bundle);
        // Shown in every case; a view other than the three buttons would show it with an empty
        // bundle and no listener.
        filterDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    private void getEventList() {
        // The loading view stays up until one of the two callbacks hides it.
        showLoadingView(true);
        // Latitude and longitude come from the shared location service and are read at the time of
        // the request.
        ApiManager.getInstance().getEventsDAO().getEvents(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(), new Response.Listener<List<Event>>() {
            @Override
            public void onResponse(List<Event> response) {
                eventList = response;
                // A null or empty response skips all updates, so the adapter keeps its previous
                // rows and only the loading view is hidden.
                if (eventList != null && eventList.size() > 0) {
                    // The id is matched against the full response, before the removal below, and
                    // the loop does not stop at the first match, so each matching event calls
                    // changeFragment.
                    if (!TextUtils.isEmpty(eventID)) {
                        for (Event event : eventList) {
                            if (event.getId().equals(eventID)) {
                                Intent intent = new Intent(IntentEnum.ACTION_EVENT_DETAILS.getActionString());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("id", event.getId());
                                ((FragmentChangeListener) getActivity()).changeFragment(intent);
                            }
                        }
                    }
                    List<Event> newEventList = new ArrayList<>();
                    for (Event event : eventList) {
                        // Drops an event when its category is "Film" or its subcategory is
                        // "Voucher", ignoring case; for example "film"/"Concert" and
                        // "Music"/"VOUCHER" are both removed, while "Music"/"Concert" is kept.
                        if (!(event.getCategory().equalsIgnoreCase("Film")) && !(event.getSubCategory().equalsIgnoreCase("Voucher"))) {
                            newEventList.add(event);
                        }
                    }
                    eventList = newEventList;
                    stcEventAdapter.notifyDataSetChanged(eventList);
                    // Reapplies the current selections and any search text typed while loading, so
                    // the new data appears already filtered.
                    doFilter();
                }
                showLoadingView(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures surface as an error notification carrying the Volley error message, and
                // the list is left unchanged.
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
                showLoadingView(false);
            }
        }, getActivity());
    }

    private void doFilter() {
        // All four criteria go to the adapter in one call, so a change to any one re-filters on
        // all of them.
        stcEventAdapter.filterList(selectedCategories, selectedCities, selectedDateTime, search.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the merchant type's name returns as title after another screen
        // has changed it.
        if (currentMerchantType != null) {
            setTitle(currentMerchantType.getName());
        }
    }
}
