/*
 * Shows the user's order history as a paged list grouped into week sections, with parking,
 * category, date and search filters and a selection mode for emailing a transaction report. Each
 * page of up to `limit` orders is requested from MyOrder with the current offset and the filter
 * values held by OrderHistoryFilters. A response at offset zero rebuilds the adapters, and later
 * responses are appended. Scrolling, pull-to-refresh, the search field and every filter dialog set
 * offset and call loadPurchaseHistory, while loading and hasMoreItem gate paging. isInEditMode,
 * isAllSelected and each order's selected flag together drive the select-all button, the send
 * button and the IDs put in the email request.
 */
package nl.mividex.lib.ui.v2.order.history;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.model.MOHistory;
import nl.mividex.lib.model.MOMerchantTypeFilter;
import nl.mividex.lib.model.MOReportEmailRequestWrapper;
import nl.mividex.lib.ui.MOSectionAdapter;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.order.history.filter.CategoryFilterDialogFragment;
import nl.mividex.lib.ui.v2.order.history.filter.DateFilterDialogFragment;
import nl.mividex.lib.ui.v2.order.history.filter.OrderHistoryFilters;
import nl.mividex.lib.ui.v2.order.history.filter.ParkingFilterDialogFragment;
import nl.mividex.lib.utils.MOAnalyticsScreenName;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class OrderHistoryListFragment extends MyOrderFragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OrderHistoryListCallback {

	/**
	 * Tag shared by all three filter dialogs when they are shown through the support fragment
	 * manager.
	 */
	public static final String DIALOG = "dialog";
	private ListView listView;
	/**
	 * True while a scroll-triggered page request is in flight, so load() refuses another one. It
	 * is cleared on a response, on an error and when no network is available.
	 */
	protected boolean loading;
	/**
	 * Index of the first order to request. Zero means a fresh list that replaces the adapter, and
	 * any other value appends to it. Scrolling sets it to the number of orders already loaded.
	 */
	private int offset = 0;
	/**
	 * Page size. A response with fewer orders than this marks the end of the history.
	 */
	private int limit = 50;
	/**
	 * Set false once a page comes back shorter than limit, which stops load() from asking for
	 * more. A later full page sets it back to true.
	 */
	private boolean hasMoreItem = true;
	private boolean isInEditMode;
	private TextView lastTransactions;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private MenuItem btnSelect;
	private ImageButton btnParking, btnCategory, btnDate,
			btnCheckAll;
	private ImageView btnSend;

	private OrderHistoryListAdapter adapter;
	private MOSectionAdapter<MOHistory> sectionAdapter;
	private boolean showDetailsScreen;
	private String externalOrderId;
	/**
	 * Select-all mode. Newly loaded orders are marked selected, and the email request lists the
	 * unselected loaded IDs as exclusions instead of listing the selected IDs.
	 */
	private boolean isAllSelected;
	private RelativeLayout filterHeader;

	/**
	 * Created in onCreate, so it exists before onCreateView and the first load in
	 * onActivityCreated read it.
	 */
	private OrderHistoryFilters orderHistoryFilters;

	private OrderHistoryListCallback emailButtonCallback;

	/**
	 * Callback after a selection change. Outside edit mode it does nothing; inside edit mode it
	 * resyncs select-all and the send button.
	 */
	@Override
	public void showEmailButton() {
		if (isInEditMode) {
			updateEmailButton();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orderHistoryFilters = new OrderHistoryFilters(getActivity());
		setHasOptionsMenu(true);
		// A missing "id" leaves externalOrderId null. equalsIgnoreCase(null) returns false, so in
		// that case no details screen is opened.
		if (getArguments() != null) {
			showDetailsScreen = getArguments().getBoolean("showDetailsScreen",
					false);
			externalOrderId = getArguments().getString("id");

		} else {
			showDetailsScreen = false;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.order_selection, menu);
		// Kept so that updateEditMode can retitle it and onPause/onResume can hide and show it. It
		// stays null until the menu has been created.
		btnSelect = menu.findItem(R.id.action_select);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_select) {
			// Select all transactions when entering edit mode while a filter
			// is selected
			if (orderHistoryFilters.isAnyFilterSelected()
					&& isInEditMode == false) {
				isAllSelected = true;
			}
			// Leaving edit mode this way also clears isAllSelected inside updateEditMode.
			updateEditMode(!isInEditMode);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (btnSelect != null) {
			btnSelect.setVisible(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		logScreenName(MOAnalyticsScreenName.TRANSACTIONS.getName());
		if (btnSelect != null) {
			btnSelect.setVisible(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.list_fragment, container, false);
		getActivity().setTitle(R.string.transactions);

		filterHeader = (RelativeLayout) v.findViewById(R.id.relativeHeader);
		filterHeader.setOnClickListener(this);
		listView = (ListView) v.findViewById(R.id.list);

		mSwipeRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.container);

		mSwipeRefreshLayout.setOnRefreshListener(this);

		// Configure the refresh colors
		mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_color_1,
				R.color.refresh_color_2, R.color.refresh_color_3,
				R.color.refresh_color_4);

		btnCheckAll = (ImageButton) v.findViewById(R.id.btn_checkAll);
		btnParking = (ImageButton) v.findViewById(R.id.btn_licenseplate);
		btnCategory = (ImageButton) v.findViewById(R.id.btn_category);
		btnDate = (ImageButton) v.findViewById(R.id.btn_date);
		btnSend = (ImageView) v.findViewById(R.id.sendEmail);

		btnParking.setOnClickListener(this);
		btnCategory.setOnClickListener(this);
		btnDate.setOnClickListener(this);
		btnCheckAll.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		lastTransactions = (TextView) v.findViewById(R.id.txt_last_transactions);

		final AutoCompleteTextView search = (AutoCompleteTextView) v
				.findViewById(R.id.autoCompleteTextView);
		search.setThreshold(1);

		// onScroll fires many times per scroll. The gate in load() and the loading flag make sure
		// only one page request starts at a time.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (load(firstVisibleItem, visibleItemCount, totalItemCount,
						adapter)) {
					loading = true;
					// Counts the orders in the inner adapter, not the section headers, so the next
					// page starts right after the last loaded order.
					offset = adapter.getCount();
					loadPurchaseHistory(false);
				}
			}
		});

		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action applies the typed text. The filter is updated
				// first so that the reload from offset zero sends the new search value.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideSoftInput();
					orderHistoryFilters.updateSelectedSearchFilterValue(search
							.getText().toString());

					offset = 0;
					loadPurchaseHistory(true);
					handled = true;
				}
				return handled;
			}
		});

		return v;
	}

	/**
	 * Returns false before any data exists, because adapter is null until the first response.
	 */
	protected boolean load(int firstVisibleItem, int visibleItemCount,
			int totalItemCount, Adapter adapter) {
		boolean shouldLoad = false;
		if (adapter != null) {
			// Load the next page when 5 or fewer items remain below the
			// visible ones
			int displayedItems = adapter.getCount() - (firstVisibleItem + visibleItemCount);
			// Example: with 50 orders, first visible 40 and 6 visible, 50 - 46 = 4 remain, which
			// is at most 5. The next page loads if hasMoreItem is true and loading is false.
			shouldLoad = (displayedItems <= 5) && hasMoreItem && !loading;
		}

		return (shouldLoad);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load runs here because the response handler needs listView, which onCreateView
		// has already set.
		offset = 0; // Start loading
		loadPurchaseHistory(true);
	}

	@Override
	public void onClickedOrder(int position) {
		// The order is passed under the same bundle key used when the details screen is opened
		// automatically in loadPurchaseHistory.
		MOHistory order = adapter.getItem(position);

		Bundle arg = new Bundle();
		arg.putSerializable(MOHistory.class.getSimpleName(), order);
		((OnFragmentStateChangeListener) getActivity()).onStateChange(
				MyOrderStateEnum.PURCHASE_HISTORY_DETAILS, true, arg);

	}

	private void loadPurchaseHistory(boolean showLoading) {

		// Once the last page has arrived, a running pull-to-refresh spinner is stopped at once.
		// The request below still goes ahead.
		if (hasMoreItem == false
				&& mSwipeRefreshLayout != null
				&& mSwipeRefreshLayout.isRefreshing()) {

			mSwipeRefreshLayout.setRefreshing(false);
		}

		// Without a network connection only an error is shown and no request is made; the page
		// can be asked for again and the refresh spinner stops.
		if (isNetworkAvailable() == false) {
			loading = false;
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
			showError(MyOrder.getInstance().getMoApiConnection()
					.getInternetNotAvailableMessage());
		} else {

			// True for the first load, searches, filter changes and clearing. Scroll paging and
			// pull-to-refresh pass false, so no progress dialog covers the list.
			if (showLoading) {
				showProgressDialog();
			}

			MyOrder.getInstance().getOrderList(
					new Response.Listener<List>() { // purchaseHistoryResponseListener

						@Override
						public void onResponse(List response) {
							// If the fragment is no longer attached, the whole response is
							// ignored.
							if (getActivity() != null) {

								dismissProgressDialog();
								// The listener gets a raw List, so this cast is unchecked.
								List<MOHistory> orderHistory = (List<MOHistory>) response;

								if (mSwipeRefreshLayout != null
										&& mSwipeRefreshLayout.isRefreshing()) {
									mSwipeRefreshLayout.setRefreshing(false);
								}

								// A null body is treated as an empty page. Since 0 < limit, this
								// also sets hasMoreItem to false.
								if (orderHistory == null) {
									orderHistory = new ArrayList<MOHistory>();
								}

								// Example: 50 orders with limit 50 keeps paging on; 12 orders
								// means this was the last page.
								if (orderHistory.size() < limit) {
									hasMoreItem = false;
								} else {
									hasMoreItem = true;
								}

								// Offset zero rebuilds both adapters. This drops the previous
								// orders and their selection flags, and the new adapter starts in
								// the current edit mode.
								if (offset == 0 || adapter == null) {
									adapter = new OrderHistoryListAdapter(
											getActivity(),
											R.layout.order_history_list_item,
											-1, orderHistory, isInEditMode,
											OrderHistoryListFragment.this);

									sectionAdapter = new MOSectionAdapter<MOHistory>(
											getActivity(), adapter,
											R.layout.section_header,
											R.id.title, new WeekSectionizer(
													getActivity()));

									listView.setAdapter(sectionAdapter);
									if (isAllSelected) {
										adapter.selectAll(isInEditMode);
									}
								} else {
									// New orders are flagged before they are appended, so
									// select-all also covers rows loaded later.
									if (isAllSelected && orderHistory != null) {
										for (MOHistory order : orderHistory) {
											order.setSelected(true);
										}
									}
									adapter.updateData(orderHistory);
									sectionAdapter.notifyDataSetChanged();
								}

								loading = false;
								// The details screen opens only for the first non-empty response,
								// and only when an order's ID matches externalOrderId.
								if (showDetailsScreen && orderHistory.size() > 0) {
									for (MOHistory order : orderHistory) {
										if (order.getId().equalsIgnoreCase(
												externalOrderId)) {
											Bundle arg = new Bundle();
											arg.putSerializable(
													MOHistory.class
															.getSimpleName(),
													order);

											((OnFragmentStateChangeListener) getActivity())
													.onStateChange(
															MyOrderStateEnum.PURCHASE_HISTORY_DETAILS,
															false, arg);
											break;
										}
									}

									// The flag is cleared and written back into the arguments, so
									// a later onCreate reading the same arguments does not open
									// the details again.
									showDetailsScreen = false;
									if (getArguments() != null) {
										getArguments().putBoolean(
												"showDetailsScreen", false);
									}

								}
								if (isAllSelected) {
									adapter.selectAll(isInEditMode);
								}
								// Resyncs select-all and the send button with the orders now
								// loaded.
								updateEmailButton();
							}
						}
					},// purchaseHistoryResponseListener
					
					new Response.ErrorListener() { // purchaseHistoryErrorListener

						@Override
						public void onErrorResponse(VolleyError error) {
							dismissProgressDialog();
							// Clearing loading lets the next scroll retry the same offset.
							// hasMoreItem is left unchanged.
							loading = false;
							if (mSwipeRefreshLayout != null
									&& mSwipeRefreshLayout.isRefreshing()) {
								mSwipeRefreshLayout.setRefreshing(false);
							}
							showError(error.getMessage());
						}
					}, // purchaseHistoryErrorListener
					getActivity(),
					// Filters
					offset, limit, orderHistoryFilters
							.getFinalSelectedFilterValues());
		}
	}

	/**
	 * Collects the IDs of the loaded orders whose selected flag equals the argument. It returns
	 * null both when no adapter exists and when nothing matches, so callers treat null as an empty
	 * list. Example: with 3 loaded orders and 1 selected, true gives one ID and false gives two.
	 */
	private List<String> getTransactions(boolean selected) {
		List<String> transactions;
		if (adapter == null) {
			transactions = null;
		} else {
			transactions = new ArrayList<String>();

			if (selected) {
				for (int i = 0; i < adapter.getCount(); i++) {
					MOHistory order = adapter.getItem(i);
					if (order.isSelected() == true) {
						transactions.add(order.getId());
					}
				}
			} else {
				for (int i = 0; i < adapter.getCount(); i++) {
					MOHistory order = adapter.getItem(i);
					if (order.isSelected() == false) {
						transactions.add(order.getId());
					}
				}
			}

			if (transactions.size() <= 0) {
				transactions = null;
			}
		}
		return transactions;
	}

	/**
	 * Builds the report request. In select-all mode it carries only exclusions, meaning the
	 * unselected loaded IDs; otherwise it carries the selected IDs. Each active filter is then
	 * copied into the request.
	 */
	private void sendTransactionsEmail(boolean showLoading) {
		if (showLoading) {
			showProgressDialog();
		}

		MOReportEmailRequestWrapper emailRequestWrapper = new MOReportEmailRequestWrapper();

		List<String> orders = getTransactions(true);

		if (isAllSelected) {
			List<String> excludedOrders = getTransactions(false);
			if (excludedOrders != null && excludedOrders.size() > 0) {
				emailRequestWrapper.setExcludeOrderIds(excludedOrders);
			}
		} else {
			if (orders != null && orders.size() > 0) {
				emailRequestWrapper.setOrderIds(orders);
			}
		}

		if (orderHistoryFilters.isParkingFilterSelected()) {
			Object licensePlates = orderHistoryFilters
					.getSelectedFilterValueForKey(OrderHistoryFilters.FilterKey.PARKING);
			// The stored parking value may be a list or a single value. A single value is wrapped
			// as a one-element list of its string form.
			if (licensePlates instanceof List) {
				emailRequestWrapper.setLicensePlates((List) licensePlates);
			} else {
				List<String> lPlates = new ArrayList<String>();
				lPlates.add(licensePlates.toString());
				emailRequestWrapper.setLicensePlates(lPlates);
			}
		}

		if (orderHistoryFilters.isCategoryFilterSelected()) {
			List<String> selectedMerchantTypes = new ArrayList<String>();
			// Only the IDs of the chosen merchant-type filters are sent.
			for (MOMerchantTypeFilter merchantTypeFilter : (List<MOMerchantTypeFilter>) orderHistoryFilters
					.getSelectedFilterValueForKey(OrderHistoryFilters.FilterKey.CATEGORY)) {
				selectedMerchantTypes.add(merchantTypeFilter.getId());
			}
			emailRequestWrapper.setMerchantTypeIds(selectedMerchantTypes);
		}

		if (orderHistoryFilters.isDateFilterSelected()) {
			emailRequestWrapper.setFromDate(orderHistoryFilters
					.getSelectedFilterValueForKey(OrderHistoryFilters.FilterKey.START_DATE)
					.toString());
			emailRequestWrapper.setToDate(orderHistoryFilters
					.getSelectedFilterValueForKey(OrderHistoryFilters.FilterKey.END_DATE)
					.toString());
		}

		if (orderHistoryFilters.isSearchFilterSelected()) {
			emailRequestWrapper.setSearchTerm(orderHistoryFilters
					.getSelectedFilterValueForKey(OrderHistoryFilters.FilterKey.SEARCH).toString());
		}

		MyOrder.getInstance().setReportEmail(
				emailRequestWrapper,
				new Response.Listener<List>() { // sendReportEmailResponseListener

					@Override
					public void onResponse(List response) {
						dismissProgressDialog();
						// getString needs an attached fragment, so the success message is skipped
						// after detaching.
						if (isAdded()) {
							showSuccess(getString(R.string.transactionsemailedsuccess));
						}

					}

				}, // sendReportEmailResponseListener
				
				new Response.ErrorListener() { // sendReportEmailErrorListener

					@Override
					public void onErrorResponse(VolleyError error) {
						dismissProgressDialog();
						showError(error.getMessage());

					}

				}, // sendReportEmailErrorListener
				getActivity());

	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts from the first page. Its spinner is stopped in the response or
		// error handler.
		offset = 0;
		loadPurchaseHistory(false);
	}

	/**
	 * Leaving edit mode clears select-all. The calls below then push the new mode to the adapter,
	 * the select-all button and the send button.
	 */
	private void updateEditMode(boolean editMode) {
		isInEditMode = editMode;

		if (isInEditMode) {
			btnSelect.setTitle(getString(R.string.cancel));
		} else {
			btnSelect.setTitle(getString(R.string.selecttransactionsbutton));
			isAllSelected = false;
		}

		if (adapter != null) {
			adapter.setIsEditModeEnable(isInEditMode);
		}

		if (sectionAdapter != null) {
			sectionAdapter.notifyDataSetChanged();
		}

		updateSelectAllButtonState(isAllSelected);

		updateEmailButton();
	}

	/**
	 * Setting select-all also forces edit mode on. When select-all is turned off, the selection is
	 * cleared only if nothing or everything was selected. Example: of 50 loaded orders, 50
	 * selected are cleared, while 10 selected are kept.
	 */
	private void updateSelectAllButtonState(boolean selectAll) {
		isAllSelected = selectAll;

		// Read before the adapter's selection is changed below.
		List<String> selectedTransactions = getTransactions(true);

		if (isAllSelected) {
			isInEditMode = true;
			btnCheckAll
					.setBackgroundResource(R.drawable.filter_button_background_selected);
			btnCheckAll.setImageResource(R.drawable.button_status_selected);
		} else {
			btnCheckAll.setBackgroundResource(R.drawable.filter_button_background);
			btnCheckAll.setImageResource(R.drawable.button_status);
		}

		if (adapter != null) {
			if (isAllSelected) {
				adapter.selectAll(isInEditMode);
			} else {
				if (selectedTransactions == null
						|| selectedTransactions.size() == 0
						|| adapter.getCount() == selectedTransactions.size()) {
					adapter.clearSelection(isInEditMode);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_date) {
			showDateFilter();
		} else if (v.getId() == R.id.btn_licenseplate) {
			showLicensePlateFilter();
		} else if (v.getId() == R.id.btn_category) {
			showCategoryFilter();
		} else if (v.getId() == R.id.btn_checkAll) {
			setHeaderString(orderHistoryFilters
					.calculateListHeaderBySelectedFilter(getActivity()));
			// Turning select-all on also enters edit mode. Turning it off passes the current edit
			// mode, so edit mode stays as it was.
			isAllSelected = isAllSelected ? false : true;
			updateEditMode(isAllSelected ? isAllSelected : isInEditMode);
		} else if (v.getId() == R.id.sendEmail) {
			// The request is sent whenever orders are loaded. Only an empty list shows the notice.
			if (adapter.getCount() > 0) {
				sendTransactionsEmail(true);
			} else {
				showNotification(getString(R.string.notransactionselected));
			}

		} else if (v.getId() == R.id.relativeHeader) {
			// Tapping the filter header removes every filter, reloads, and then hides the header.
			clearFilters();
			updateHeaderVisibility();
		}
	}

	private void showLicensePlateFilter() {

		ParkingFilterDialogFragment licensePlateDialogFragment = ParkingFilterDialogFragment
				.getInstance(
						(List<String>) orderHistoryFilters
								.getSelectedFilterValueForKey(OrderHistoryFilters.FilterKey.PARKING),
						orderHistoryFilters.getParkingFilter(), getResources()
								.getString(R.string.selectlicenseplates));

		licensePlateDialogFragment
				.setListener(new ParkingFilterDialogFragment.OnLicensePlateSelectListener() {

					@Override
					public void onLicensePlateSelect(
							List<String> selectedLicensePlates) {
						// A non-empty choice is stored, and select-all is set to match edit mode.
						// An empty or null choice removes the parking filter and keeps the current
						// select-all state.
						if (selectedLicensePlates != null
								&& selectedLicensePlates.size() > 0) {
							orderHistoryFilters
									.updateSelectedParkingFilterValue(selectedLicensePlates);
							updateSelectAllButtonState(isInEditMode);
						} else {
							orderHistoryFilters
									.updateSelectedParkingFilterValue(null);
							updateSelectAllButtonState(isAllSelected);
						}

						updateParkingButtonState();
						setHeaderString(orderHistoryFilters
								.calculateListHeaderBySelectedFilter(getActivity()));

						// Filters change the result set, so the list reloads from offset zero.
						offset = 0;
						loadPurchaseHistory(true);

					}

				});

		licensePlateDialogFragment.show(getActivity()
				.getSupportFragmentManager(), DIALOG);
	}

	private void showCategoryFilter() {

		CategoryFilterDialogFragment categoryDialogFragment = CategoryFilterDialogFragment
				.getInstance(
						(List<MOMerchantTypeFilter>) orderHistoryFilters
								.getSelectedFilterValueForKey(OrderHistoryFilters.FilterKey.CATEGORY),
						orderHistoryFilters.getCategoryFilter(), getResources()
								.getString(R.string.filteroncategory));

		categoryDialogFragment
				.setListener(new CategoryFilterDialogFragment.OnCategorySelectListener() {

					@Override
					public void onCategorySelect(
							List<MOMerchantTypeFilter> selectedCategories) {
						// Same handling as the parking dialog: a non-empty choice sets the filter,
						// and an empty one removes it.
						if (selectedCategories != null
								&& selectedCategories.size() > 0) {
							orderHistoryFilters
									.updateSelectedCategoryFilterValue(selectedCategories);
							// Check if select all button also needs to be
							// updated.
							updateSelectAllButtonState(isInEditMode);
						} else {
							orderHistoryFilters
									.updateSelectedCategoryFilterValue(null);
							updateSelectAllButtonState(isAllSelected);
						}

						updateCategoryButtonState();
						setHeaderString(orderHistoryFilters
								.calculateListHeaderBySelectedFilter(getActivity()));
						offset = 0;
						loadPurchaseHistory(true);

					}
				});

		categoryDialogFragment.show(getActivity()
				.getSupportFragmentManager(), DIALOG);
	}

	/**
	 * Asks for the date range in two steps: a start dialog with no minimum, then an end dialog
	 * whose minimum is the chosen start. Cancelling either dialog removes any existing date filter
	 * and reloads; if no date filter is set, nothing happens.
	 */
	private void showDateFilter() {
		DateFilterDialogFragment fromDateDialogFragment = DateFilterDialogFragment
				.getInstance(
						getResources().getString(R.string.datepickerstarttitle),
						null, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (orderHistoryFilters.isDateFilterSelected()) {
									orderHistoryFilters
											.updateSelectedDateFilterValue(
													null, null);
									updateDateButtonState();
									setHeaderString(orderHistoryFilters
											.calculateListHeaderBySelectedFilter(getActivity()));

									offset = 0;
									loadPurchaseHistory(true);
								}
							}

						});

		fromDateDialogFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Acts only when the picker is on screen.
				if (view.isShown()) {
					// Built as day-month-year with no zero padding and the month index shifted by
					// one. Example: dayOfMonth 5 and monthOfYear 2 give "5-3-" followed by the
					// year.
					final String fromDate = Integer.toString(dayOfMonth) + "-"
							+ Integer.toString(monthOfYear + 1) + "-"
							+ Integer.toString(year);
					// Show a endDate dialog after the user has selected a
					// start date
					Calendar calendar = Calendar.getInstance();
					// The calendar keeps the current time of day, so minDate is the chosen start
					// date at that time.
					calendar.set(year, monthOfYear, dayOfMonth);

					long minDate = calendar.getTimeInMillis();

					DateFilterDialogFragment toDateDialog = DateFilterDialogFragment
							.getInstance(
									getResources().getString(
											R.string.datepickerendtitle),
									minDate, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											if (orderHistoryFilters
													.isDateFilterSelected()) {
												orderHistoryFilters
														.updateSelectedDateFilterValue(
																null, null);
												updateDateButtonState();
												setHeaderString(orderHistoryFilters
														.calculateListHeaderBySelectedFilter(getActivity()));

												offset = 0;
												loadPurchaseHistory(true);
											}
										}
									});

					toDateDialog
							.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									if (view.isShown()) {
										String toDate = Integer
												.toString(dayOfMonth)
												+ "-"
												+ Integer
														.toString(monthOfYear + 1)
												+ "-"
												+ Integer.toString(year);

										// The filter is stored only after both dates are chosen.
										// Cancelling the end dialog removes any earlier date
										// filter instead of keeping the start date alone.
										orderHistoryFilters
												.updateSelectedDateFilterValue(
														fromDate, toDate);
										updateDateButtonState();
										setHeaderString(orderHistoryFilters
												.calculateListHeaderBySelectedFilter(getActivity()));

										offset = 0;
										loadPurchaseHistory(true);
									}
								}

							});

					toDateDialog.show(getActivity()
							.getSupportFragmentManager(), DIALOG);
				}
			}
		});

		fromDateDialogFragment.show(getActivity()
				.getSupportFragmentManager(), DIALOG);
	}

	/**
	 * Refreshes the three filter buttons and the header text from the cleared state, then reloads
	 * from the start. The text in the search field is not touched here.
	 */
	private void clearFilters() {
		orderHistoryFilters.clearAllSelection();

		updateParkingButtonState();
		updateCategoryButtonState();
		updateDateButtonState();
		setHeaderString(orderHistoryFilters
				.calculateListHeaderBySelectedFilter(getActivity()));

		offset = 0;
		loadPurchaseHistory(true);
	}

	private void setHeaderString(String headerString) {
		lastTransactions.setText(headerString);
	}

	/**
	 * Each filter button update calls this, so the header appears only while at least one filter
	 * is active.
	 */
	private void updateHeaderVisibility() {
		if (orderHistoryFilters.isAnyFilterSelected()) {
			filterHeader.setVisibility(View.VISIBLE);
		} else {
			filterHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the date button's background and icon to match whether a date filter is active.
	 */
	private void updateDateButtonState() {
		if (orderHistoryFilters.isDateFilterSelected()) {
			btnDate.setBackgroundResource(R.drawable.filter_button_background_selected);
			btnDate.setImageResource(R.drawable.button_calender_selected);
		} else {
			btnDate.setBackgroundResource(R.drawable.filter_button_background);
			btnDate.setImageResource(R.drawable.button_calender);
		}
		updateHeaderVisibility();
	}

	private void updateParkingButtonState() {

		if (orderHistoryFilters.isParkingFilterSelected()) {
			btnParking
					.setBackgroundResource(R.drawable.filter_button_background_selected);
			btnParking.setImageResource(R.drawable.button_licenseplate_selected);
		} else {
			btnParking.setBackgroundResource(R.drawable.filter_button_background);
			btnParking.setImageResource(R.drawable.button_licenseplate);
		}

		updateHeaderVisibility();
	}

	private void updateCategoryButtonState() {
		if (orderHistoryFilters.isCategoryFilterSelected()) {
			btnCategory
					.setBackgroundResource(R.drawable.filter_button_background_selected);
			btnCategory.setImageResource(R.drawable.button_category_selected);
		} else {
			btnCategory
					.setBackgroundResource(R.drawable.filter_button_background);
			btnCategory.setImageResource(R.drawable.button_category);
		}

		updateHeaderVisibility();
	}

	/**
	 * Derives select-all from the selection. With nothing selected it is turned off. When every
	 * loaded order is selected it is turned on, and when fewer are selected it is turned off.
	 * Example: 50 loaded with 50 selected turns it on; 49 selected turns it off.
	 */
	private void updateEmailButton() {
		List<String> selectedTransactions = getTransactions(true);
		// Nothing selected anymore: turn off "select all"
		if ((selectedTransactions == null || selectedTransactions.size() <= 0)
				&& isAllSelected) {
			isAllSelected = !isAllSelected;
			updateSelectAllButtonState(isAllSelected);
		}

		if (adapter != null && selectedTransactions != null) {
			if (adapter.getCount() == selectedTransactions.size()) {
				isAllSelected = true;
				updateSelectAllButtonState(isAllSelected);
			} else if (selectedTransactions.size() >= 0
					&& selectedTransactions.size() < adapter.getCount()) {
				isAllSelected = false;
				updateSelectAllButtonState(isAllSelected);
			}
		}

		// && binds tighter than ||, so select-all alone is enough to show the send button.
		if (isInEditMode && selectedTransactions != null
				&& selectedTransactions.size() > 0 || isAllSelected) {
			btnSend.setVisibility(View.VISIBLE);
		} else {
			btnSend.setVisibility(View.GONE);
		}

	}

}
