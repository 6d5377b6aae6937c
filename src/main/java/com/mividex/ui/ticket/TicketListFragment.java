/*
 * Shows the user's tickets in a list that can be narrowed by search text and by one chosen date,
 * and reloads them from the ticket DAO on resume, swipe or the refresh button. setTickets may
 * first show the stored list, then asks for fresh tickets; a response replaces ticketListing and
 * goes through onTicketListReceived, which refilters and can open one ticket's details a single
 * time. Filtering runs filterByString, then filterByDate; the text pass also rebuilds ticketDates,
 * which feeds the date dialog. ticketListing, selectedDate, ticketDates and showDetailsScreen are
 * the state these steps share.
 */
package com.mividex.ui.ticket;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Ticket;
import com.mividex.core.api.utils.Log;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.ui.dialog.ListDialogFragment;
import com.mividex.ui.home.TicketListAdapter;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.mividex.lib.model.MONotification;

/**
 * Ticket fragment is used to show list of all tickets.
 *
 */
public class TicketListFragment extends CoreFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Latest loaded tickets; stays null until a load finishes, and a null listing makes the list
     * empty and shows the message.
     */
    private List<Ticket> ticketListing;
    /**
     * Read from the arguments in onCreate; while true, the stored list is used only when the
     * network request fails, and the first non-empty listing opens a ticket's details.
     */
    private boolean showDetailsScreen;
    private TextView displayMsg, txtAllTicket;
    private ImageButton btnDate;
    /**
     * A date string in dd-MM-yy form, picked in the date dialog; null or empty means no date
     * filter.
     */
    private String selectedDate;
    private EditText searchTicket;
    private TicketListAdapter ticketListAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Dates of the tickets that match the current search text, duplicates kept; onClick removes
     * the duplicates before offering them.
     */
    private List<String> ticketDates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views, adapter and ticketDates are created here, and filterTickets depends on all of
        // them.
        View v = inflater.inflate(R.layout.ticket_fragment, container, false);
        GAHelper.logScreen(AnalyticsScreenName.TICKETS.getName(), getActivity());
        ListView listView = (ListView) v.findViewById(R.id.listTicket);
        btnDate = (ImageButton) v.findViewById(R.id.btnDate);
        displayMsg = (TextView) v.findViewById(R.id.txtMsg);
        btnDate.setOnClickListener(this);
        searchTicket = (EditText) v.findViewById(R.id.edSerachTicket);
        txtAllTicket = ((TextView) v.findViewById(R.id.txtAllTicket));
        ticketDates = new ArrayList<String>();
        ticketListAdapter = new TicketListAdapter(getActivity());
        listView.setAdapter(ticketListAdapter);
        v.findViewById(R.id.imgRefresh).setOnClickListener(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2, R.color.refresh_color_3,
                R.color.refresh_color_4);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                hideSoftInput();
                // The clicked ticket is taken from the adapter and passed as the extra
                // "ticketDeatails", with back-stack addition allowed.
                Ticket ticket = (Ticket) parent.getAdapter().getItem(position);
                Intent i = new Intent(IntentEnum.ACTION_TICKET_DETAIL.getActionString());
                i.putExtra("allowToAddBackStack", true);
                i.putExtra("ticketDeatails", ticket);
                ((FragmentChangeListener) getActivity()).changeFragment(i);

            }
        });

        searchTicket.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every edit hides the no-results message first; filterTickets shows it again if
            // nothing matches.
            public void afterTextChanged(Editable s) {
                displayMsg.setVisibility(View.GONE);
                filterTickets();

            }

        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to false when the argument is absent.
            showDetailsScreen = getArguments().getBoolean("showDetailsScreen", false);
        }
    }

    /**
     * this method will filter selected tickets on the basis of ticket date and
     * entered text
     */
    private void filterTickets() {

        // Text filter runs first so that filterByString refills ticketDates from the text matches
        // only; the date dialog then offers dates from those, ignoring the date already selected.
        List<Ticket> tickets = filterByDate(filterByString());

        if (tickets.isEmpty()) {
            displayMsg.setVisibility(View.VISIBLE);
        } else {

            displayMsg.setVisibility(View.GONE);
        }

        // The adapter gets the filtered result; setHeader then rewrites the title to match the
        // current text and date filters.
        ticketListAdapter.notifyDataSetChanged(tickets);
        setHeader();

    }

    /**
     * filter tickets by the entered search text (merchant name or summary)
     * 
     * @return : filtered tickets
     */
    private List<Ticket> filterByString() {
        List<Ticket> filterList;
        // With nothing loaded, the date list is cleared too, so the date dialog offers nothing.
        if (ticketListing == null) {
            ticketDates.clear();
            return new ArrayList<Ticket>();
        }
        if (TextUtils.isEmpty(searchTicket.getText())) {
            // ticketDates is rebuilt on every filter pass and holds one entry per dated ticket,
            // duplicates included; tickets with an empty date add nothing.
            ticketDates.clear();
            for (int i = 0; i < ticketListing.size(); i++)
                if (!TextUtils.isEmpty(ticketListing.get(i).getDate()))
                    ticketDates.add(ticketListing.get(i).getDate());
            // Empty search text returns ticketListing itself, not a copy, with every dated
            // ticket's date collected.
            filterList = ticketListing;

        } else {
            filterList = new ArrayList<Ticket>();
            for (Ticket model : ticketListing) {
                // Case-insensitive substring match on merchant name or summary, lowercased with
                // the default locale; for example, "abc" matches a summary "xABCy".
                if (model.getMerchantName().toLowerCase(Locale.getDefault())
                        .contains(searchTicket.getText().toString().toLowerCase(Locale.getDefault()))
                        || (model.getSummary().toLowerCase(Locale.getDefault())
                        .contains(searchTicket.getText().toString().toLowerCase(Locale.getDefault())))) {
                    filterList.add(model);
                }
            }
            ticketDates.clear();
            for (int i = 0; i < filterList.size(); i++)
                if (!TextUtils.isEmpty(filterList.get(i).getDate()))
                    ticketDates.add(filterList.get(i).getDate());
        }

        return filterList;
    }

    /**
     * filter ticket by date, date format(dd-MM-yy)
     * 
     * @return : filtered tickets
     */
    private List<Ticket> filterByDate(List<Ticket> list) {

        // With no date selected, the list passes through unchanged; otherwise only tickets whose
        // date string equals selectedDate, ignoring case, are kept.
        if (!TextUtils.isEmpty(selectedDate)) {
            List<Ticket> filterList = new ArrayList<Ticket>();
            if (list != null) {
                for (Ticket model : list) {
                    if (!TextUtils.isEmpty(model.getDate())) {
                        if (model.getDate().equalsIgnoreCase(selectedDate)) {
                            filterList.add(model);
                        }
                    }
                }
            }
            return filterList;
        } else {
            return list;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is started and a load begins only if no refresh is already running, so
        // resuming during a swipe refresh does not start a second request.
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(true);
            setTickets();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDate: {
                // The date button is a toggle: if a date is set, clicking clears it, resets the
                // icon and refilters without opening the dialog.
                if (!TextUtils.isEmpty(selectedDate)) {
                    updateDateTimeButtonState(false);
                    selectedDate = null;
                    filterTickets();
                } else {
                    // LinkedHashSet drops repeated dates in first-seen order; the copy is then
                    // sorted ascending by TicketDateSort.
                    Set<String> filterList = new LinkedHashSet<String>(ticketDates);
                    final List<String> filterListFromSet = new ArrayList<String>(filterList);
                    Collections.sort(filterListFromSet, new TicketDateSort());
                    // The dialog only opens when at least one dated ticket passed the text filter.
                    if (filterList != null && filterList.size() > 0) {

                        final ListDialogFragment fragmentDate = new ListDialogFragment();
                        Bundle arg = new Bundle();
                        arg.putStringArrayList("listObject", (ArrayList<String>) filterListFromSet);
                        arg.putString("stringText", getString(R.string.date));
                        fragmentDate.setArguments(arg);
                        fragmentDate.show(getActivity().getSupportFragmentManager(), "dialog");
                        fragmentDate.setListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Picking an entry sets selectedDate, refilters and shows the
                                // button as selected; positions outside the list are ignored.
                                if (position < filterListFromSet.size()) {
                                    selectedDate = filterListFromSet.get(position);
                                    filterTickets();
                                    updateDateTimeButtonState(true);
                                }
                            }
                        });
                    }
                }
            }
                break;
            // Unlike a swipe, this reload starts without turning the spinner on.
            case R.id.imgRefresh:
                setTickets();
                break;
        }

    }

    private void setTickets() {
        // The header is updated before any data arrives, so it matches the current filters
        // straight away.
        setHeader();

        // Without a detail request, the stored list is shown at once; with one, the stored list
        // waits for the error path so the detail normally opens from fresh data.
        if (!showDetailsScreen) {
            ticketListing = ApiManager.getInstance().getTicketDAO().getTicketListFromDB();
            onTicketListReceived();
        }

        ApiManager.getInstance().getTicketDAO().getTickets(new Response.Listener<List<Ticket>>() {

            @Override
            public void onResponse(List<Ticket> response) {

                // Both callbacks stop the spinner first, whichever way the request ends.
                if (null != mSwipeRefreshLayout && mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                // Only an ArrayList response replaces the listing; any other response, null
                // included, leaves the previous tickets on screen.
                if (response instanceof ArrayList<?>) {

                    ticketListing = response;
                    onTicketListReceived();

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != mSwipeRefreshLayout && mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                        MONotification.NotificationType.ERROR);

                // A failed request with a pending detail request falls back to the stored list, so
                // the detail can still open.
                if (showDetailsScreen) {
                    ticketListing = ApiManager.getInstance().getTicketDAO().getTicketListFromDB();
                    onTicketListReceived();
                }
            }
        }, getActivity());

    }

    private void onTicketListReceived() {
        // Called on every receipt, including when the listing is null.
        MyOrderApplication.updateActiveTickets();
        if (ticketListing != null) {
            filterTickets();
            // Open the details of the requested ticket once
            if (showDetailsScreen && !ticketListing.isEmpty() && getActivity() != null) {
                // Cleared before navigating, so later reloads never reopen the details.
                showDetailsScreen = false;
                Ticket ticket = getTicketFromId(ticketListing);
                if ((getArguments() != null)) {
                    getArguments().putBoolean("fromPayeeScreen", false);
                }
                // With no matching ticket, nothing opens; the listing has already been sorted by
                // getTicketFromId.
                if (ticket != null) {
                    Bundle arg = new Bundle();
                    arg.putSerializable("ticketDeatails", ticket);
                    Intent i = new Intent(IntentEnum.ACTION_TICKET_DETAIL.getActionString());
                    i.putExtras(arg);
                    ((FragmentChangeListener) getActivity()).changeFragment(i);

                }
            }
        } else {
            // A null listing empties the adapter and shows the no-results message.
            ticketListAdapter.notifyDataSetChanged(new ArrayList<Ticket>());
            displayMsg.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Get selected ticket from the list by order id or merchant id if available;
     * otherwise sort the list by id in descending order
     */
    private Ticket getTicketFromId(List<Ticket> ticketListing) {
        // The external order id is tried first, then the merchant id; the first ticket that
        // matches, ignoring case, is returned.
        if (getArguments() != null && getArguments().containsKey("TicSelectedExternalId")) {
            String orderId = getArguments().getString("TicSelectedExternalId");
            for (Ticket ticket : ticketListing) {
                if (ticket.getOrderId().equalsIgnoreCase(orderId)) {
                    return ticket;
                }
            }
        }
        if (getArguments() != null && getArguments().containsKey("TicMerchantIdToOpen")) {
            String merchantIdToOpen = getArguments().getString("TicMerchantIdToOpen");
            for (Ticket ticket : ticketListing) {
                if (ticket.getMerchantId().equalsIgnoreCase(merchantIdToOpen)) {
                    return ticket;
                }
            }
        }
        // If nothing matches, the passed list, which is the fragment's own ticketListing, is
        // sorted in place and null is returned; later filter passes show that new order.
        Collections.sort(ticketListing, new Comparator<Ticket>() {
            @Override
            public int compare(final Ticket lhs, final Ticket rhs) {

                int i = 0;
                try {
                    // Numeric ids sort in descending order, so "10" comes before "9"; if either id
                    // is not an integer, the pair falls back to an ascending string comparison.
                    Integer rhsId = Integer.parseInt(rhs.getId());
                    Integer lhsId = Integer.parseInt(lhs.getId());
                    i = rhsId.compareTo(lhsId);

                } catch (Exception e) {
                    i = lhs.getId().compareTo(rhs.getId());
                }
                return i;
            }
        });
        return null;
    }

    @Override
    public void onRefresh() {
        setTickets();

    }

    /**
     * true shows the selected background and calendar icon, false the plain ones.
     */
    private void updateDateTimeButtonState(boolean state) {
        if (state) {
            btnDate.setBackgroundResource(R.drawable.filter_button_background_selected);
            btnDate.setImageResource(R.drawable.button_calender_selected);
        } else {
            btnDate.setBackgroundResource(R.drawable.filter_button_background);
            btnDate.setImageResource(R.drawable.button_calender);
        }

    }

    /**
     * To set header with date selected and search text
     */
    private void setHeader() {
        // Only runs while the fragment is attached, because getString needs it.
        if (isAdded() == true) {
            String date = selectedDate;
            try {
                // Turns a dd-MM-yy date into weekday, day and month name; with no date selected,
                // parse throws, the error is logged and date stays null, so the header leaves out
                // the date part.
                Date dt = new SimpleDateFormat("dd-MM-yy").parse(selectedDate);
                date = new SimpleDateFormat("EEEE d MMMM").format(dt);
            } catch (Exception e) {
                Log.e("Ticket", e.getMessage());
            }

            // Four headers: text and date, date only, text only, or just the "all tickets" title.
            if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(searchTicket.getText().toString())) {
                txtAllTicket.setText(getString(R.string.alltickets) + " " + getString(R.string.filtercontainingtext)
                        + " '" + searchTicket.getText().toString() + "' " + getString(R.string.filterondate) + " "
                        + date);
            } else if (!TextUtils.isEmpty(date)) {
                txtAllTicket.setText(getString(R.string.alltickets) + "  " + getString(R.string.filterondate) + " "
                        + date);
            } else if (!TextUtils.isEmpty(searchTicket.getText().toString())) {
                txtAllTicket.setText(getString(R.string.alltickets) + " " + getString(R.string.filtercontainingtext)
                        + " '" + searchTicket.getText().toString() + "'");
            } else {
                txtAllTicket.setText(getString(R.string.alltickets));
            }
        }
    }

    /**
     * Utility class used to sort dates (dd-MM-yy) in ascending order
     */
    public static class TicketDateSort implements Comparator<String>, Serializable {

        /**
         * Each comparator instance keeps its own formatter for the dd-MM-yy pattern.
         */
        private SimpleDateFormat ticketDateFormatter = new SimpleDateFormat("dd-MM-yy");

        @Override
        public int compare(String lhs, String rhs) {
            // If either string fails to parse, 0 is returned and the two dates count as equal.
            int i = 0;
            try {
                final Date d1 = ticketDateFormatter.parse(lhs);
                final Date d2 = ticketDateFormatter.parse(rhs);
                i = d1.compareTo(d2);
            } catch (final ParseException e) {
                android.util.Log.e(TicketListFragment.class.getName(), e.getMessage());
            } catch (final Exception e) {
                android.util.Log.e(TicketListFragment.class.getName(), e.getMessage());
            }

            return i;
        }
    }
}
