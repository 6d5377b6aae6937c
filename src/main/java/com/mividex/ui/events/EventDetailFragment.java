/*
 * Shows one event's details: the event is fetched by id, then its header, description, images and
 * a list of its performances are filled in, with a search box and city and date filter buttons
 * above the list. The full list from the response is kept in performanceList, and doFilter builds
 * the visible rows from it. It first narrows the list by the search text, which is debounced
 * through searchHandler, and then by selectedCity and selectedDateTime, which FilterDialogFragment
 * sets. setFilterItems collects allCities and allDates, the choices offered in those dialogs. A
 * global layout listener detects the soft keyboard and scrolls the search box into view, and
 * tapping a row, or passing a performance id in the arguments, opens the performance detail
 * through the activity's FragmentChangeListener.
 */
package com.mividex.ui.events;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.collection.view.scrollView.StickyScrollView;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Address;
import com.mividex.core.api.model.Event;
import com.mividex.core.api.model.EventsPerformances;
import com.mividex.core.api.model.PerformanceLocation;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.HoricaUtils;
import com.mividex.ui.dialog.FilterDialogFragment;
import com.mividex.ui.utils.AppConstant;
import com.mividex.ui.utils.AppUtils;
import com.mividex.ui.utils.DateSort;
import com.mividex.ui.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;

/**
 * The fragment handles clicks on the share, play, read-more and filter buttons itself; performance
 * rows use performanceClickListener instead.
 */
public class EventDetailFragment extends CoreFragment implements View.OnClickListener {
	private ImageView imgEvent;
	private ImageView imgEventBig;
	private TextView txtTagLine;
	private TextView txtReadMoreTag;
	/**
	 * Stays null until the fetch succeeds; onResume and the share and read-more handlers check for
	 * it.
	 */
	private Event eventDetail;
	private TextView txtEventCategory;
	private TextView txtEventPerformance;
	private TextView txtEventDesc;
	private String eventID;
	private LinearLayout performanceListView;
	/**
	 * The unfiltered performances of the loaded event; doFilter always rebuilds the visible rows
	 * from this list, never from the rows on screen.
	 */
	private List<EventsPerformances> performanceList;
	private ImageButton btnEventPlay;
	private StickyScrollView scrollView;
	/**
	 * Remembers the last keyboard state, so the layout listener reacts only when the keyboard
	 * opens or closes, not on every layout pass.
	 */
	private boolean isKeyboardShown = false;
	private EditText search;

	/**
	 * Twice the tab height in pixels, added below a short list so that the search box can still be
	 * scrolled to the top while the keyboard is open.
	 */
	private float performanceListBottomMargin;
	// filter
	private ImageButton btnCityFilter, btnFilterDate;
	/**
	 * Chosen date strings and city names; onCreate makes both non-null, and an empty list means no
	 * filter on that field.
	 */
	private List<String> selectedDateTime;
	private List<String> selectedCity;
	/**
	 * Every distinct city and date of the event, sorted by setFilterItems and offered as choices
	 * in the filter dialog.
	 */
	private List<String> allCities;
	private List<String> allDates;

	/**
	 * Message code used both to post and to cancel pending searches on searchHandler.
	 */
	private static final int TRIGGER_SERACH = 21;

	/**
	 * Reads the event id and any earlier filter selections from the arguments; missing selections
	 * become empty lists, so the rest of the class can call isEmpty on them without null checks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			eventID = getArguments().getString("id");
			selectedCity = getArguments().getStringArrayList("selectedCityFilter");
			selectedDateTime = getArguments().getStringArrayList("selectedDateTimeFilter");
		}

		if (selectedDateTime == null) {
			selectedDateTime = new ArrayList<String>();
		}
		if (selectedCity == null) {
			selectedCity = new ArrayList<String>();
		}
	}

	/**
	 * Sets the event name as the title again when the fragment returns to the foreground with the
	 * event already loaded, for example after coming back from a performance detail.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (eventDetail != null) {
			updateTitle(eventDetail.getEventName());
		}
	}

	private void updateTitle(String titleName) {
		setTitle(titleName);
	}

	/**
	 * Runs the delayed search posted by searchPerformance on the main thread, so doFilter can
	 * rebuild views directly.
	 */
	private Handler searchHandler = new Handler() {
		public void handleMessage(Message msg) {
			String searchString = (String) msg.obj;
			// Terms of one character are ignored, so typing "A" leaves the list as it was;
			// filtering starts at two characters such as "Am".
			if (searchString.length() > 1 && msg.what == TRIGGER_SERACH) {
				if (performanceList != null && !performanceList.isEmpty()) {
					doFilter(searchString);
				}

			}
		};
	};

	/**
	 * The layout is inflated without a parent; views and listeners are wired before the event
	 * fetch starts at the end of the method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Build view from XML resource
		View view = inflater.inflate(R.layout.stc_event_detail_fragment, null, false);

		imgEvent = (ImageView) view.findViewById(R.id.eventImage);
		imgEventBig = (ImageView) view.findViewById(R.id.imgSTCEventDetailBig);

		txtTagLine = (TextView) view.findViewById(R.id.txtEventName);
		txtEventCategory = (TextView) view.findViewById(R.id.txtExtra);
		txtEventPerformance = (TextView) view.findViewById(R.id.txtEventTag);
		txtEventDesc = (TextView) view.findViewById(R.id.txtEventDesc);
		txtReadMoreTag = (TextView) view.findViewById(R.id.txtReadMoreLess);
		btnEventPlay = (ImageButton) view.findViewById(R.id.btnPlay);
		view.findViewById(R.id.btnShare).setOnClickListener(this);

		btnCityFilter = (ImageButton) view.findViewById(R.id.btnCityFilter);
		btnFilterDate = (ImageButton) view.findViewById(R.id.btnDateFilter);

		txtReadMoreTag.setOnClickListener(this);

		scrollView = (StickyScrollView) view.findViewById(R.id.eventDetailScrollView);
		performanceListView = (LinearLayout) view.findViewById(R.id.stc_event_performance_list);
		// getDimension returns pixels, so a tab height of 48 dp on a screen of density 3 gives 144
		// px, doubled to 288 px.
		performanceListBottomMargin = getResources().getDimension(R.dimen.tab_height) * 2;

		allCities = new ArrayList<String>();
		allDates = new ArrayList<String>();

		// Play stays disabled until setEventDetailView finds a video URL.
		btnEventPlay.setEnabled(false);
		btnEventPlay.setOnClickListener(this);
		btnCityFilter.setOnClickListener(this);
		btnFilterDate.setOnClickListener(this);

		// add keyboard visible/invisible listener
		search = (EditText) view.findViewById(R.id.eventSearchBox);
		// The listener fires on every layout pass of the window, which is how the keyboard opening
		// or closing is noticed.
		performanceListView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (getUserVisibleHint()) {// just handle it if this fragment is
											// already visible
					Rect r = new Rect();
					performanceListView.getWindowVisibleDisplayFrame(r);
					// The root view height minus the visible frame height is the space the
					// keyboard covers: a root of 1920 px with a visible frame of 1100 px gives
					// 820, which is above the threshold of 100.
					int heightDiff = performanceListView.getRootView().getHeight() - (r.bottom - r.top);
					if (heightDiff > 100) {
						if (!isKeyboardShown) {
							isKeyboardShown = true;
							scrollView(search);
						}
					} else {
						if (isKeyboardShown) {
							removeMargin();
							isKeyboardShown = false;
						}

					}
				}

			}

		});

		// Non-empty text schedules a debounced search; clearing the box reapplies only the city
		// and date filters at once.
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					searchHandler.removeMessages(TRIGGER_SERACH);
					searchPerformance(s.toString());
				} else {
					// Cancels any search still pending, so it cannot later overwrite the restored
					// list with an old term.
					searchHandler.removeMessages(TRIGGER_SERACH);
					// restore filter
					if (performanceList != null) {
						// An empty term makes doFilter fall back to the city and date selections,
						// or to the full list when there are none.
						doFilter(s.toString());
					}
					scrollView(search);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The keyboard's search key closes the keyboard and drops the extra bottom margin; it
		// returns true so the key is consumed, and other actions are passed on.
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideSoftInput();
					removeMargin();
					return true;
				}
				return false;
			}
		});

		// The filter buttons are styled after the fetch is started, so they show the selections
		// passed in the arguments from the first frame.
		getSTCTicketDetail(eventID);
		updateCityButtonState();
		updateDateTimeButtonState();

		return view;
	}

	/**
	 * Debounces typing: each new keystroke removes the pending message before this posts a new
	 * one, so only the text that stays unchanged for 400 ms is searched. Typing "Ams" quickly
	 * searches "Ams" only.
	 */
	public void searchPerformance(String s) {
		Message msg = new Message();
		msg.obj = s;
		msg.what = TRIGGER_SERACH;
		searchHandler.sendMessageDelayed(msg, 400);
	}

	/**
	 * Returns a new list, leaving performanceList untouched; doFilter applies the city and date
	 * filters after this step.
	 */
	private List<EventsPerformances> getListSearchFilter(String filterString) {
		List<EventsPerformances> tempSearchFilter = new ArrayList<EventsPerformances>();
		for (EventsPerformances eventPerformance : performanceList) {
			// Matches the trimmed term case-insensitively against the venue name or its city. "
			// Amster " matches "Amsterdam". A performance without a location matches nothing, and a
			// missing name, address or city is not checked.
			if (eventPerformance.getLocation() != null && (eventPerformance.getLocation().getName() != null
					&& eventPerformance.getLocation().getName().toLowerCase(Locale.getDefault())
					.contains(filterString.trim().toLowerCase(Locale.getDefault()))
					|| (eventPerformance.getLocation().getAddress() != null && eventPerformance.getLocation()
							.getAddress().getCity() != null && eventPerformance.getLocation()
							.getAddress().getCity().toLowerCase(Locale.getDefault())
							.contains(filterString.trim().toLowerCase(Locale.getDefault()))))) {
				tempSearchFilter.add(eventPerformance);
			}
		}
		return tempSearchFilter;
	}

	/**
	 * Rebuilds the visible performance rows from performanceList; a null or empty term means no
	 * text search, because TextUtils.isEmpty treats both alike.
	 */
	private void doFilter(String searchTerm) {
		List<EventsPerformances> currentFilter = new ArrayList<EventsPerformances>();
		List<EventsPerformances> filterPerformances = null;
		// With no search text and no selections, the full list is shown and the city normalisation
		// below is skipped.
		if (TextUtils.isEmpty(searchTerm) && selectedCity.isEmpty() && selectedDateTime.isEmpty()) {
			currentFilter.addAll(performanceList);
			// clear current list and add new Items into
			HoricaUtils.unbindDrawables(performanceListView);
			loadEventPerformances(currentFilter, performanceListView);
		} else {
			// The search narrows the list first, and the city and date checks then run only on the
			// matches.
			if (!TextUtils.isEmpty(searchTerm))
				filterPerformances = getListSearchFilter(searchTerm);

			List<EventsPerformances> tempEventPerformances;
			if (filterPerformances != null) {
				tempEventPerformances = filterPerformances;
			} else {
				tempEventPerformances = performanceList;
			}
			// Performances without a city get the nationwide label written into their own location
			// objects, so that it matches the nationwide entry setFilterItems adds to allCities.
			// The change stays on the shared objects for later calls and for the rows.
			for (EventsPerformances eventsPerformances : tempEventPerformances) {
				Address address;
				PerformanceLocation performanceLocation = eventsPerformances.getLocation();
				// performances without a city are listed as nationwide
				if (performanceLocation == null || performanceLocation.getAddress() == null
						|| TextUtils.isEmpty(performanceLocation.getAddress().getCity())) {
					// A missing location or address is created, so the check below can read the
					// city without further null checks.
					if (performanceLocation == null) {
						performanceLocation = new PerformanceLocation();
					}
					if (performanceLocation.getAddress() != null) {
						address = performanceLocation.getAddress();
					} else {
						address = new Address();
					}
					address.setCity(getString(R.string.nationwide));
					performanceLocation.setAddress(address);
					eventsPerformances.setLocation(performanceLocation);
				}

				// Each performance is checked against the selections present: with both, it must
				// match a city and a date; with one, only that field is checked.
				if (!selectedCity.isEmpty() && !selectedDateTime.isEmpty()) {
					filterByDateAndCity(eventsPerformances, selectedCity, selectedDateTime, currentFilter);
				} else if (!selectedCity.isEmpty()) {
					filterByCity(eventsPerformances, selectedCity, currentFilter);
				} else if (!selectedDateTime.isEmpty()) {
					filterByDate(eventsPerformances, selectedDateTime, currentFilter);
				} else {
					// both empty
					currentFilter.add(eventsPerformances);
				}
			}

			HoricaUtils.unbindDrawables(performanceListView);
			loadEventPerformances(currentFilter, performanceListView);
		}
	}

	/**
	 * Adds the performance only when its city is one of the selected names and its start date,
	 * formatted like the entries in allDates, is one of the selected dates. A performance without
	 * a start time never passes.
	 */
	public void filterByDateAndCity(EventsPerformances eventPerformance, List<String> cityList, List<String> dateList,
			List<EventsPerformances> currentFilter) {
		if (eventPerformance.getLocation() != null && eventPerformance.getLocation().getAddress() != null
				&& cityList.contains(eventPerformance.getLocation().getAddress().getCity())
				&& eventPerformance.getStartDateTime() != null) {
			// Uses the same formatter as setFilterItems, so a date chosen in the dialog compares
			// equal to the performance's own date string.
			String dateTime = DateUtils.getDateStringFromDate(eventPerformance.getStartDateTime());
			if (dateList.contains(dateTime)) {
				currentFilter.add(eventPerformance);
			}
		}
	}

	/**
	 * City names must equal a selected entry exactly, including case, because List.contains uses
	 * equals.
	 */
	private void filterByCity(EventsPerformances eventPerformance, List<String> cityList,
			List<EventsPerformances> currentFilter) {
		if (eventPerformance.getLocation() != null && eventPerformance.getLocation().getAddress() != null
				&& cityList.contains(eventPerformance.getLocation().getAddress().getCity())) {
			currentFilter.add(eventPerformance);
		}
	}

	/**
	 * Performances without a start time are dropped whenever any date is selected.
	 */
	private void filterByDate(EventsPerformances eventPerformance, List<String> dateList,
			List<EventsPerformances> currentFilter) {
		if (eventPerformance.getStartDateTime() != null) {
			String dateTime = DateUtils.getDateStringFromDate(eventPerformance.getStartDateTime());
			if (dateList.contains(dateTime)) {
				currentFilter.add(eventPerformance);
			}
		}
	}

	/**
	 * A new dialog and bundle are created on every click but used only by the two filter buttons.
	 */
	@Override
	public void onClick(View v) {
		FilterDialogFragment filterDialog = new FilterDialogFragment();
		Bundle bundle = new Bundle();
		switch (v.getId()) {
			case R.id.btnCityFilter:
				// onClick casts allCities and selectedCity to ArrayList for the bundle, so the
				// lists stored in these fields must be ArrayLists.
				bundle.putStringArrayList("listObject", (ArrayList<String>) allCities);
				bundle.putString("stringText", getString(R.string.filtercity));
				bundle.putStringArrayList("itemChecked", (ArrayList<String>) selectedCity);
				filterDialog.setArguments(bundle);
				filterDialog.show(getActivity().getSupportFragmentManager(), "dialog");
				// The dialog calls back into this listener when the selection is confirmed; the
				// listener is set after show() and refers to this dialog instance.
				filterDialog.setListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the previous selection before the field is replaced by the
						// dialog's list. Filtering then uses the current search text, so the
						// search stays applied.
						selectedCity.clear();
						selectedCity = filterDialog.getSelectedItems();
						// update checked button
						updateCityButtonState();
						// filter
						doFilter(search.getText().toString());
					}
				});

				break;

			case R.id.btnDateFilter:
				bundle.putStringArrayList("listObject", (ArrayList<String>) allDates);
				bundle.putString("stringText", getString(R.string.filterdate));
				bundle.putStringArrayList("itemChecked", (ArrayList<String>) selectedDateTime);
				filterDialog.setArguments(bundle);
				filterDialog.show(getActivity().getSupportFragmentManager(), "dialog");
				filterDialog.setListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedDateTime.clear();
						selectedDateTime = filterDialog.getSelectedItems();
						// update checked button
						updateDateTimeButtonState();
						// filter
						doFilter(search.getText().toString());
					}
				});

				break;
			// Opens the full description; the cast requires the host activity to implement
			// FragmentChangeListener, as all navigation in this class does.
			case R.id.txtReadMoreLess:
				Intent intent = new Intent(IntentEnum.ACTION_EVENT_DETAIL_DESCRIPTION.getActionString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (eventDetail != null) {
					intent.putExtra("stcEventDetailObj", eventDetail);
				}
				((FragmentChangeListener) getActivity()).changeFragment(intent);
				break;
			case R.id.btnPlay:
				if (!TextUtils.isEmpty(eventDetail.getVideoUrl())) {
					HoricaUtils.playVideo(getActivity(), eventDetail.getVideoUrl());
				}
				break;
			case R.id.btnShare:
				// Sharing needs a thumbnail URL; the text shared is the event name and its
				// description on separate lines.
				if (eventDetail != null && !TextUtils.isEmpty(eventDetail.getThumbImage())) {
					HoricaUtils.shareThroughURL(getActivity(), eventDetail.getThumbImage(), R.drawable.events_icon,
							eventDetail.getEventName() + "\n" + eventDetail.getDescription(), null);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Loads the event by id, sending the latitude and longitude from the location service, and
	 * shows the loading view until either callback runs. Nothing is requested when the id is null
	 * or empty.
	 */
	private void getSTCTicketDetail(String id) {
		if (!TextUtils.isEmpty(id)) {
			showLoadingView(true);

			ApiManager
					.getInstance()
					.getEventsDAO()
					.getEventsById(id, CoreUtils.getLocationService().getNL_LATITUDE(),
							CoreUtils.getLocationService().getNL_LONGITUDE(), new Response.Listener<Event>() {
								public void onResponse(Event response) {
									// The response fills the view first and only then collects
									// filter choices; both read the same performance objects.
									eventDetail = response;
									if (eventDetail != null) {
										updateTitle(eventDetail.getEventName());
										setEventDetailView(eventDetail);
										// set city and date
										setFilterItems(eventDetail);
									}
									showLoadingView(false);
									// When the arguments carry a performance id, the screen logs
									// an analytics event and goes straight on to that
									// performance's detail, with the loaded event attached.
									if (eventDetail != null && getArguments() != null) {
										String performanceObj = getArguments().getString(
												"stcEventPerformanceObj", null);
										if (!TextUtils.isEmpty(performanceObj)) {
											GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(),
													AnalyticsEventAction.DETAILS.getName(), eventDetail.getEventName(),
													getActivity());
											Intent performanceEventIntent = new Intent(
													IntentEnum.ACTION_EVENT_PERFORMANCE_DETAIL.getActionString());
											performanceEventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											performanceEventIntent.putExtra("stcEventDetailObj", eventDetail);
											performanceEventIntent.putExtra("stcEventPerformanceObj",
													performanceObj);
											((FragmentChangeListener) getActivity())
													.changeFragment(performanceEventIntent);
										}
									}
								}
							}, new Response.ErrorListener() {
								// On failure the error message is shown as a notification and the
								// loading view is hidden; the screen stays empty.
								@Override
								public void onErrorResponse(VolleyError error) {
									MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
											MONotification.NotificationType.ERROR);
									showLoadingView(false);
								}
							}, getActivity());
		}

	}

	/**
	 * Gathers one date string per timed performance and one city per performance, using the
	 * nationwide label when no city is set. It then removes duplicates and sorts: cities without
	 * regard to case, dates with DateSort.
	 */
	private void setFilterItems(Event eventDetails) {
		for (EventsPerformances eventPerformance : eventDetails.getPerformances()) {
			if (eventPerformance.getStartDateTime() != null) {
				allDates.add(DateUtils.getDateStringFromDate(eventPerformance.getStartDateTime()));
			}
			PerformanceLocation performanceLocation = eventPerformance.getLocation();
			if (performanceLocation != null && performanceLocation.getAddress() != null
					&& !TextUtils.isEmpty(performanceLocation.getAddress().getCity())) {
				allCities.add(performanceLocation.getAddress().getCity());
			} else {
				// Keeps the dialog's choices in step with the nationwide label that doFilter
				// writes into performances without a city.
				allCities.add(getString(R.string.nationwide));
			}
		}
		// remove duplicate

		allCities = CoreUtils.removeDuplicate(allCities);
		// The lists are replaced by the result of removeDuplicate, so the dialog receives whatever
		// list that call returns.
		allDates = CoreUtils.removeDuplicate(allDates);

		// sort city
		Collections.sort(allCities, String.CASE_INSENSITIVE_ORDER);
		// sort date
		Collections.sort(allDates, new DateSort());
	}

	/**
	 * Fills every header field from the event, then hands its performances to doFilter, which
	 * builds the rows with any filters from the arguments already applied.
	 */
	private void setEventDetailView(Event eventDetail) {
		if (!TextUtils.isEmpty(eventDetail.getTagLine())) {
			txtEventPerformance.setText(eventDetail.getTagLine());
		}
		if (TextUtils.isEmpty(eventDetail.getVideoUrl())) {
			btnEventPlay.setEnabled(false);
		} else {
			btnEventPlay.setEnabled(true);
		}
		if (!TextUtils.isEmpty(eventDetail.getDescription())) {
			txtEventDesc.setText(eventDetail.getDescription());
			// A long description is cut to three lines and a read-more label is laid over the end
			// of the last line.
			if (txtEventDesc.getLineCount() > AppConstant.DEFAULT_LINES_THREE) {
				txtEventDesc.setLines(AppConstant.DEFAULT_LINES_THREE);
				txtEventDesc.setText(eventDetail.getDescription());
				txtReadMoreTag.setVisibility(View.VISIBLE);
				txtReadMoreTag.setText(getString(R.string.readmoresmall));
				// getLineEnd(2) is the character offset where the third line ends, since line
				// numbers start at 0.
				int lineEndIndex = txtEventDesc.getLayout().getLineEnd(2);
				// The text is shortened by the label's length to leave room for it: if the third
				// line ends at offset 180 and the label has 9 characters, 171 characters are kept.
				int textTrim = lineEndIndex - txtReadMoreTag.getText().length();
				txtEventDesc.setText(txtEventDesc.getText().subSequence(0, textTrim).toString());
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) txtReadMoreTag.getLayoutParams();
				// A negative top margin of one line height plus padding pulls the label up onto
				// the last line, and bringToFront draws it above the description.
				params.topMargin = -(int) (txtEventDesc.getLineHeight() + getActivity().getResources().getDimension(
						R.dimen.selection_layer_padding));
				txtReadMoreTag.setLayoutParams(params);
				txtReadMoreTag.bringToFront();
			}
		}

		txtTagLine.setText(eventDetail.getTagLine());
		// set sub category
		if (!TextUtils.isEmpty(eventDetail.getCategory()) && !TextUtils.isEmpty(eventDetail.getSubCategory())
				&& !eventDetail.getCategory().equalsIgnoreCase(eventDetail.getSubCategory())) {
			// Both parts are joined only when they differ ignoring case: "Music" and "Jazz" give
			// "Music - Jazz", while "Music" and "music" show "Music" once.
			txtEventCategory.setText(eventDetail.getCategory() + " - " + eventDetail.getSubCategory());
		} else if (!TextUtils.isEmpty(eventDetail.getCategory())) {
			txtEventCategory.setText(eventDetail.getCategory());
		} else if (!TextUtils.isEmpty(eventDetail.getSubCategory())) {
			txtEventCategory.setText(eventDetail.getSubCategory());
		}

		if (!TextUtils.isEmpty(eventDetail.getThumbImage())) {
			ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(
					AppUtils.removeWhiteSpace(eventDetail.getThumbImage()), imgEvent, R.drawable.events_icon);
		} else {
			imgEvent.setImageResource(R.drawable.events_icon);
		}

		if (!TextUtils.isEmpty(eventDetail.getImage())) {
			ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(
					AppUtils.removeWhiteSpace(eventDetail.getImage()), imgEventBig, R.drawable.events_placeholder);
		} else {
			imgEventBig.setImageResource(R.drawable.events_placeholder);
		}

		// clear current list and add new Items into
		HoricaUtils.unbindDrawables(performanceListView);
		// performanceList must be set before doFilter, which reads it as the source list.
		performanceList = eventDetail.getPerformances();
		doFilter(null);

	}

	/**
	 * Adds rows to the parent and removes none, which is why callers call
	 * HoricaUtils.unbindDrawables on the container first. A null list adds nothing and leaves the
	 * visibility unchanged.
	 */
	private void loadEventPerformances(List<EventsPerformances> performances, LinearLayout parentView) {
		if (performances != null) {
			parentView.setVisibility(View.VISIBLE);

			for (EventsPerformances eventsPerformance : performances) {

				if (eventsPerformance != null) {
					RelativeLayout view = (RelativeLayout) RelativeLayout.inflate(getActivity(),
							R.layout.event_performance_list_item, null);
					loadPerformance(view, eventsPerformance);

					// Set tag into view
					view.setTag(eventsPerformance);
					// Each row is tagged with its performance, which the click listener reads
					// back; a divider follows every row.
					view.setOnClickListener(performanceClickListener);

					parentView.addView(view);
					parentView.addView(getDividerView());
				}
			}
		}
	}

	/**
	 * Opens the tapped row's performance detail, passing the whole event and the performance id,
	 * then logs the view under the event name.
	 */
	private View.OnClickListener performanceClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			EventsPerformances selectedEventPerformance = (EventsPerformances) v.getTag();
			if (selectedEventPerformance != null) {
				// open the performance detail
				Intent performanceEventIntent = new Intent(IntentEnum.ACTION_EVENT_PERFORMANCE_DETAIL.getActionString());
				performanceEventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				performanceEventIntent.putExtra("stcEventDetailObj", eventDetail);
				performanceEventIntent.putExtra("stcEventPerformanceObj",
						selectedEventPerformance.getId());
				((FragmentChangeListener) getActivity()).changeFragment(performanceEventIntent);
				GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.DETAILS.getName(),
						eventDetail.getEventName(), getActivity());
			}
		}
	};

	/**
	 * Fills one row. The image is the event's thumbnail, not the performance's own; the title is
	 * the venue name and the subtitle is its city.
	 */
	private void loadPerformance(View view, EventsPerformances performance) {
		ImageView imgEvent = (ImageView) view.findViewById(R.id.imgEvent);
		TextView txtPerformanceTitle = (TextView) view.findViewById(R.id.txtPerformanceTitle);
		TextView txtPerformanceLocation = (TextView) view.findViewById(R.id.txtPerformanceLocation);
		TextView txtPerformanceDate = (TextView) view.findViewById(R.id.txtPerformanceDate);
		TextView txtPerformancePrice = (TextView) view.findViewById(R.id.txtPerformancePrice);
		TextView txtPerformanceRetailPrice = (TextView) view.findViewById(R.id.txtPerformanceRetailPrice);
		TextView txtPerformaceDistance = (TextView) view.findViewById(R.id.txtPerformaceDistance);

		// set image for detail template
		if (eventDetail != null && !TextUtils.isEmpty(eventDetail.getThumbImage())) {
			ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(
					AppUtils.removeWhiteSpace(eventDetail.getThumbImage()), imgEvent, R.drawable.events_icon);
		} else {
			imgEvent.setImageResource(R.drawable.events_icon);
		}

		// The distance is hidden when there is no location or address. When the address exists but
		// has no coordinates, the distance view keeps the visibility set in the row layout.
		if (performance.getLocation() != null) {
			txtPerformanceTitle.setText(performance.getLocation().getName());
			if (performance.getLocation().getAddress() != null) {
				if (!TextUtils.isEmpty(performance.getLocation().getAddress().getCity())) {
					txtPerformanceLocation.setText(performance.getLocation().getAddress().getCity());
				}
				// The distance runs from the location service's coordinates to the venue's
				// latitude and longitude, which are strings parsed with Double.valueOf.
				try {
					if (performance.getLocation().getAddress().getLocation() != null) {
						txtPerformaceDistance.setText(HoricaUtils.getMerchantDistanceString(CoreUtils
								.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService()
								.getNL_LONGITUDE(), Double.valueOf(HoricaUtils.getLat(performance.getLocation()
								.getAddress().getLocation())), Double.valueOf(HoricaUtils.getLon(performance
								.getLocation().getAddress().getLocation()))));
						txtPerformaceDistance.setVisibility(View.VISIBLE);
					}
				} catch (NumberFormatException e) {
					// An unparseable coordinate hides the distance instead of failing the whole
					// row.
					Log.e(EventDetailFragment.class.getSimpleName(), "cannot parse location");
					txtPerformaceDistance.setVisibility(View.GONE);
				}
			} else {
				txtPerformaceDistance.setVisibility(View.GONE);
			}
		} else {
			txtPerformaceDistance.setVisibility(View.GONE);
		}

		// Rows with a start time show the formatted time; otherwise the performance name takes its
		// place, and with neither the field keeps its layout text.
		if (performance.getStartDateTime() != null) {
			txtPerformanceDate.setText(DateUtils.getTimeForSTCEvents(performance.getStartDateTime()));
		} else if (!TextUtils.isEmpty(performance.getName())) {
			txtPerformanceDate.setText(performance.getName());
		}

		// Colours are set again for every row, so each row starts from the same default styling.
		txtPerformancePrice.setTextColor(getActivity().getResources().getColor(R.color.primary_color));// default
		txtPerformanceRetailPrice.setTextColor(getActivity().getResources().getColor(android.R.color.black));

		// With both prices set, the from price fills the price text. A higher to price is also
		// shown struck through: from 25 and to 40 show 25 with 40 crossed out, while equal prices
		// leave the second text unset.
		if (performance.getFromPrice() != null && performance.getToPrice() != null) {
			txtPerformancePrice.setText(getResources().getString(
					R.string.ticketsprice,
					CoreUtils.priceFormat(getActivity(), performance.getFromPrice().getCurrency(),
							CoreUtils.roundNumber(performance.getFromPrice().getAmount()))));
			if (performance.getToPrice().getAmount() > performance.getFromPrice().getAmount()) {
				txtPerformanceRetailPrice.setText(CoreUtils
						.priceFormat(getActivity(), performance.getToPrice().getCurrency(), CoreUtils
								.roundNumber(performance.getToPrice().getAmount())));
				txtPerformanceRetailPrice
						.setPaintFlags(txtPerformanceRetailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		} else if (performance.getFromPrice() != null) {
			// With only a from price, the from-price wording is used and the second price stays
			// empty.
			txtPerformancePrice.setText(getResources().getString(
					R.string.ticketspricefrom,
					CoreUtils.priceFormat(getActivity(), performance.getFromPrice().getCurrency(),
							CoreUtils.roundNumber(performance.getFromPrice().getAmount()))));
		}
	}

	/**
	 * A full-width line whose height comes from the divider_height dimension, placed between rows.
	 */
	private View getDividerView() {
		View divider = new View(getActivity());
		divider.setBackgroundColor(getActivity().getResources().getColor(R.color.divider_view_color));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				getActivity().getResources().getDimensionPixelSize(R.dimen.divider_height));
		divider.setLayoutParams(layoutParams);
		return divider;
	}

	/**
	 * The active background and icon are shown while at least one city is selected, and the plain
	 * ones when none is.
	 */
	private void updateCityButtonState() {
		if (selectedCity != null && selectedCity.size() > 0) {
			btnCityFilter.setBackgroundResource(R.drawable.filter_button_background_selected);
			btnCityFilter.setImageResource(R.drawable.ic_filter_city_active);
		} else {
			btnCityFilter.setBackgroundResource(R.drawable.filter_button_background);
			btnCityFilter.setImageResource(R.drawable.ic_filter_city);
		}
	}

	/**
	 * Same rule as the city button, applied to the date selection.
	 */
	private void updateDateTimeButtonState() {
		if (selectedDateTime != null && selectedDateTime.size() > 0) {
			btnFilterDate.setBackgroundResource(R.drawable.filter_button_background_selected);
			btnFilterDate.setImageResource(R.drawable.ic_filter_date_active);
		} else {
			btnFilterDate.setBackgroundResource(R.drawable.filter_button_background);
			btnFilterDate.setImageResource(R.drawable.ic_filter_date);
		}
	}

	/**
	 * Drops the keyboard margin only for lists of one or two performances, the same condition
	 * scrollView uses when adding it.
	 */
	public void removeMargin() {
		if (performanceList != null && performanceList.size() > 0 && performanceList.size() < 3) {
			// remove margin to view
			ViewGroup.MarginLayoutParams performanceListParams = (ViewGroup.MarginLayoutParams) performanceListView
					.getLayoutParams();
			performanceListParams.setMargins(0, 0, 0, 0);
		}
	}

	/**
	 * Makes short lists scrollable while the keyboard is open, then scrolls the given view up to
	 * one tab height below the top and focuses the search box.
	 */
	private void scrollView(View v) {
		// With three or more performances the list is already tall enough to scroll, so no margin
		// is added.
		if (performanceList != null && performanceList.size() > 0 && performanceList.size() < 3
				&& performanceListView.getChildAt(0) != null) {
			// add margin to view
			ViewGroup.MarginLayoutParams performanceListParams = (ViewGroup.MarginLayoutParams) performanceListView
					.getLayoutParams();
			if (performanceListParams != null) {
				performanceListParams.setMargins(0, 0, 0, (int) performanceListBottomMargin);
			}
			// set focus on first item, so that it can be shown
			performanceListView.getChildAt(0).requestFocus();
		}

		// auto scroll to keyboard
		if (getActivity() != null) {
			// Skipped when the fragment is detached, since the tab height is read from the
			// activity's resources.
			scrollView.scrollDeepChildToTop(v, (int) getActivity().getResources().getDimension(R.dimen.tab_height));
		}
		// set focus to search box
		search.requestFocus();
	}
}
