/*
 * Shows the cinema movie list with a search box and date and time filter buttons, all feeding one
 * MovieListAdapter. onActivityCreated starts the movie request, and the first response that
 * arrives while the fragment is resumed loads the adapter and selects today's date. The search
 * text and the two buttons keep searchedName, selectedDate and selectedTime, and pass all three to
 * filterList on every change. After each change the header text, button look and list or message
 * visibility are refreshed. Tapping a row hands the movie name and current filters to the host
 * activity as an intent.
 */
package com.mividex.ui.cinema;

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
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Movie;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.ui.dialog.DateFilterDialogFragment;
import com.mividex.ui.dialog.TimeFilterDialogFragment;
import com.mividex.ui.model.FilterDateObj;
import com.mividex.ui.model.FilterTimeObj;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.mividex.lib.model.MONotification;

public class MovieListFragment extends CoreFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private MovieListAdapter adapter;
	private List<Movie> moviesList;
	private ImageButton btnDate, btnTime;
	private MerchantType currentMerchantType;
	public static final int DIALOG_FRAGMENT = 1;
	private TextView txtAllMovies;
	private ProgressBar loading;
	private FilterDateObj selectedDate;
	private FilterTimeObj selectedTime;
	private String searchedName;
	private boolean setFilterToday;
	/** TextView for displaying error message. */
	private TextView txtErrorMsg;

	public MovieListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// merchantTypeObject is passed on unchanged to the detail intent in onItemClick.
		if (getArguments() != null) {
			currentMerchantType = (MerchantType) getArguments().get(
					"merchantTypeObject");
		}
		// Makes the first load that reaches the adapter apply the today filter; getMovieItems
		// clears the flag after doing so.
		setFilterToday = true;
	}

	/**
	 * Comparator sorting movies by name.
	 * 
	 */
	public static class CustomComparator implements Comparator<Movie>,
			Serializable {
		/** method to compare and sort the movie list. */
		@Override
		public int compare(Movie p1, Movie p2) {
			// Case-sensitive String ordering, so "Zoo" sorts before "avatar".
			return (p1.getName()).compareTo(p2.getName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.movie_list_fragment, container,
				false);

		listView = (ListView) v.findViewById(R.id.listView1);
		btnDate = (ImageButton) v.findViewById(R.id.btnDate);
		loading = (ProgressBar) v.findViewById(R.id.loading);
		btnTime = (ImageButton) v.findViewById(R.id.btnTime);
		txtAllMovies = (TextView) v.findViewById(R.id.txtallmovies);
		txtErrorMsg = (TextView) v.findViewById(R.id.txtMsg);
		txtErrorMsg.setVisibility(View.GONE);
		AutoCompleteTextView search = (AutoCompleteTextView) v
				.findViewById(R.id.autoCompleteTextView1);
		// Suggestions start from the first typed character.
		search.setThreshold(1);
		btnDate.setOnClickListener(this);
		btnTime.setOnClickListener(this);
		moviesList = new ArrayList<Movie>();
		// The adapter starts empty, and getMovieItems fills it when the request returns.
		adapter = new MovieListAdapter(getActivity(), moviesList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		search.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Every keystroke refilters with the current date and time filters.
				searchedName = s.toString();
				if (adapter != null) {
					// An empty search resets the adapter to the list filtered only by the
					// selected date and time.
					if (searchedName.length() > 0) {
						adapter.filterList(searchedName, selectedDate,
								selectedTime);
					} else {
						adapter.filterList("", selectedDate, selectedTime);
					}
					toShowMovieList();

				}
				setHeaderString();

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});
		// The buttons take their look from the stored selections, which are null when the fragment
		// is first created.
		updateTimeButtonState();
		updateDateButtonState();
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The search key only hides the keyboard, since filtering already happens on each
				// keystroke; other actions return false so the default handling applies.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideSoftInput();
					return true;
				}

				return false;
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loading starts here, after onCreateView has set up the views and adapter that the
		// callbacks use.
		getMovieItems();
	}

	@Override
	public void onClick(View v) {
		Bundle arg;
		switch (v.getId()) {
		case R.id.btnTime:

			// Each button toggles: with no selection it opens a picker, and with one it clears it.
			if (selectedTime == null) {
				TimeFilterDialogFragment timeDialog = new TimeFilterDialogFragment();
				arg = new Bundle();
				// The dialog lists the times of the currently filtered movies, as gathered by the
				// adapter's last refresh.
				arg.putSerializable("listObject",
						adapter.getFiterShowTime());
				timeDialog.setArguments(arg);
				timeDialog.show(getActivity()
						.getSupportFragmentManager(), "dialog");
				timeDialog
						.setListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The chosen time is combined with the current search and date
								// before refiltering.
								selectedTime = (FilterTimeObj) parent
										.getAdapter().getItem(
												position);
								adapter
										.filterList(searchedName,
												selectedDate, selectedTime);
								updateTimeButtonState();
								setHeaderString();
								toShowMovieList();

							}
						});

			} else {
				// Clearing refilters with the search and date kept.
				selectedTime = null;
				adapter.filterList(searchedName, selectedDate, null);
				setHeaderString();
				updateTimeButtonState();
				toShowMovieList();
			}
			break;
		case R.id.btnDate:
			if (selectedDate == null) {
				DateFilterDialogFragment dateDialog = new DateFilterDialogFragment();
				arg = new Bundle();
				// The dates offered are those of the filtered movies' shows, sorted by
				// FilterDateComprator.
				arg.putSerializable("listObject", adapter.getFiterDates());
				dateDialog.setArguments(arg);
				dateDialog.show(getActivity()
						.getSupportFragmentManager(), "dialog");
				dateDialog
						.setListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								selectedDate = (FilterDateObj) parent
										.getAdapter().getItem(
												position);
								adapter
										.filterList(searchedName,
												selectedDate, selectedTime);
								updateDateButtonState();
								setHeaderString();
								toShowMovieList();

							}
						});
			} else {
				selectedDate = null;
				adapter.filterList(searchedName, null, selectedTime);
				setHeaderString();
				updateDateButtonState();
				toShowMovieList();
			}
			break;
		default:
			break;
		}

	}

	private void updateDateButtonState() {
		if (selectedDate != null) {
			btnDate.setBackgroundResource(R.drawable.filter_button_background_selected);
			btnDate.setImageResource(R.drawable.button_calender_selected);
		} else {
			btnDate.setBackgroundResource(R.drawable.filter_button_background);
			btnDate.setImageResource(R.drawable.button_calender);
		}
	}

	private void updateTimeButtonState() {
		if (selectedTime != null) {
			btnTime.setBackgroundResource(R.drawable.filter_button_background_selected);
			btnTime.setImageResource(R.drawable.button_clock_selected);
		} else {
			btnTime.setBackgroundResource(R.drawable.filter_button_background);
			btnTime.setImageResource(R.drawable.button_clock);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The position indexes the adapter's filtered list, not moviesList.
		String movie = adapter.getItem(position).getName();
		Intent parseIntent = new Intent(
				IntentEnum.ACTION_CINEMA_ITEM.getActionString());
		parseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		parseIntent.putExtra("filmName", movie);
		parseIntent.putExtra("merchantType",
				MerchantType.MerchantTypeEnum.CINEMA);
		parseIntent.putExtra("merchantTypeObject",
				currentMerchantType);
		// The filters travel with the intent and may be null.
		parseIntent.putExtra("selectedDate", selectedDate);
		// The host activity must implement FragmentChangeListener, or the cast below throws
		// ClassCastException.
		parseIntent.putExtra("selectedTime", selectedTime);
		((FragmentChangeListener) getActivity()).changeFragment(parseIntent);

	}

	private void getMovieItems() {
		// The spinner stays visible until one of the two callbacks runs.
		loading.setVisibility(View.VISIBLE);
		ApiManager.getInstance().getMovieDAO().getMovieList(
				(CoreUtils.getLocationService()
						.getNL_LATITUDE()),
				(CoreUtils.getLocationService()
						.getNL_LONGITUDE()),
				new Response.Listener<List<Movie>>() {
					@Override
					public void onResponse(final List<Movie> response) {
						loading.setVisibility(View.GONE);
						// A response that arrives while detached or not resumed is dropped, and
						// setFilterToday stays true, so a later load still applies today's date.
						if (getActivity() != null && isResumed()) {

							moviesList = response;
							// Replaces the adapter's full list and filter base with the response.
							adapter.notifyDataSetChange(moviesList);
							if (setFilterToday) {
								applyTodayFilter();
								setFilterToday = false;
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On error the list keeps what it showed before; only the message and the
						// hidden spinner change.
						MyOrderStateChangeManager.getInstance()
								.showCustomMessage(error.getMessage(),
										MONotification.NotificationType.ERROR);
						loading.setVisibility(View.GONE);

					}
				}, getActivity());
	}

	/**
	 * Apply filter on list to show today default
	 */
	public void applyTodayFilter() {
		// get current date dd-MM-yyyy
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
				Locale.US);
		Date currentDate = new Date();
		// Locale.US keeps ASCII digits, so the string can match show dates written as dd-MM-yyyy.
		String currentDateFormated = sdf.format(currentDate);
		// Today is selected either way. The branch only decides visibility: the list is shown when
		// any movie has a show today, without checking the search result, and otherwise the
		// no-movies message appears.
		if (adapter.getShowDate().contains(currentDateFormated)) {
			selectedDate = new FilterDateObj(currentDateFormated);
			adapter.filterList(searchedName, selectedDate, selectedTime);
			toShowErrorMsg(true);
		} else {
			selectedDate = new FilterDateObj(currentDateFormated);
			adapter.filterList(searchedName, selectedDate, selectedTime);
			toShowErrorMsg(false);
		}
		setHeaderString();
		updateDateButtonState();
	}

	public void toShowMovieList() {
		// An empty filtered list hides the list and shows the message.
		if (adapter.getCount() == 0) {
			toShowErrorMsg(false);

		} else {
			toShowErrorMsg(true);
		}

	}

	public void toShowErrorMsg(boolean isToShow) {
		// true shows the list and hides the message; false does the reverse.
		if (isToShow) {
			listView.setVisibility(View.VISIBLE);
			txtErrorMsg.setVisibility(View.GONE);

		} else {
			listView.setVisibility(View.GONE);
			txtErrorMsg.setVisibility(View.VISIBLE);

		}

	}

	private void setHeaderString() {
		String titleString;
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.allmovies));
		// Example: a search for "bat" plus a date and a time gives allmovies, the containing text
		// and bat, then of and the date's display name, then from and the time's display name, all
		// separated by spaces.
		if (!TextUtils.isEmpty(searchedName)) {
			sb.append(" ");
			sb.append(getString(R.string.filtercontainingtext)).append(" ")
					.append(searchedName);
		}
		if (selectedDate != null) {
			sb.append(" ");
			sb.append(getString(R.string.of)).append(" ")
					.append(selectedDate.getDisplayName());
		}

		if (selectedTime != null) {
			sb.append(" ");
			sb.append(getString(R.string.from)).append(" ")
					.append(selectedTime.getDisplayName());
		}
		titleString = sb.toString();
		txtAllMovies.setText(titleString);
	}
}
