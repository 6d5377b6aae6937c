/*
 * Shows a paged list of meals from the TA DAO, either for the home location or near a city that
 * the user picks or types. The first page comes from getMeals (home location) or searchCity and
 * searchMeal (city), and each of these replaces mealList. Later pages come from scrolling:
 * onScroll asks load whether the end is close, then getItems calls loadData, which raises pageNo
 * and appends. pageNo, isSearchedTerm, hasMoreItem, loading and cityLatLon are shared by these
 * paths and decide which endpoint and page is asked for next. A failed home-location load opens
 * the login screen, and a shared flag keeps it from opening again until a login succeeds.
 */
package com.mividex.ui.ta;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Meal;
import com.mividex.core.api.model.MealResponse;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.horica.merchant.list.MerchantTypeListFragment;
import com.mividex.horica.utils.HoricaUtils;

import java.util.List;

import nl.mividex.lib.model.MONotification;

public class ThuisafgehaaldHomeLocationFragment extends MerchantTypeListFragment {

	/**
	 * City text last picked or submitted, handed to searchCity.
	 */
	private String selection;
	/**
	 * Coordinates string from the city lookup; loadData reads it again for every later page of a
	 * city search.
	 */
	private String cityLatLon;
	/**
	 * True while the list shows city results; it picks the endpoint in loadData and stops onResume
	 * from reloading the home-location list.
	 */
	boolean isSearchedTerm;
	/**
	 * Replaced by each first-page response and appended to by loadData; it is null until the first
	 * response arrives.
	 */
	private List<Meal> mealList;
	/**
	 * Zero means the first page. onResume refetches only while still on page 0 with no city
	 * search, so coming back after paging keeps the appended list.
	 */
	private int pageNo=0;
	/**
	 * Set by a touch scroll and cleared when a page load starts, so onScroll calls that come from
	 * layout changes alone trigger no loads until the user touches the list again.
	 */
	private boolean userScrolled;

	@Override
	protected void postOnCreateView(View v) {
		merchantTypeEnum = MerchantType.MerchantTypeEnum.TA;
		if (currentMerchantType != null) {
			setTitle(currentMerchantType.getName());
			updateHomeLocationHeader();
		}

		// mealList may still be null here; responses pass the new list through
		// notifyDataSetChanged(list).
		merchantListAdapter = new ThuisafgehaaldAdapter(getActivity(), mealList);
		merchantList.setAdapter(merchantListAdapter);

		merchantList.setOnItemClickListener(mealItemListener);
		
		merchantList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Only touch scrolling sets the flag; fling and idle states leave it as it is.
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // User is scrolling
                        userScrolled=true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	if(userScrolled) {
            		// loading is set before the request so that later onScroll calls fail the
            		// !loading check in load until a response clears it.
            		if (load(firstVisibleItem, visibleItemCount, totalItemCount, merchantListAdapter)) {
            			loading = true;
            			getItems();
            		}
            	}
            }
        });

		autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dropdown items are city name strings.
				selection = (String)parent.getItemAtPosition(position);
				userScrolled = false;
				// A picked city is a new search, so it starts again at page 0.
				pageNo = 0;
				hideSoftInput();
				searchCity(selection);
				updateHeaderText(getString(R.string.filtermealsfor) + " " + selection);
			}
		});
		autoComplete.addTextChangedListener(new CityTextWatcher());
		autoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Submitting always restarts at page 0, whether or not text was typed.
					pageNo = 0;
					if(!TextUtils.isEmpty(autoComplete.getText().toString())) {
						isSearchedTerm = true;
						selection = autoComplete.getText().toString();
						// When isCityAvailable is false the typed text is not searched; a message
						// is shown and the list is emptied instead.
						if(isCityAvailable) { 
							searchCity(selection);
						} else {
							displayMsg();
							if(mealList != null) {
								mealList.clear();
								((ThuisafgehaaldAdapter)merchantListAdapter).notifyDataSetChanged(mealList);
							}
						}
						autoComplete.dismissDropDown();
					}
					else{
						// Empty submit goes back to the home-location list; hasMoreItem is reset
						// so that paging works again.
						isSearchedTerm = false;
						hasMoreItem = true;
						getMeals();
						updateHomeLocationHeader();
					}

					hideSoftInput();
					handled = true;
				}
				return handled;
			}
		});
		
	}
	
	public void updateHomeLocationHeader() {
		updateHeaderText(getString(R.string.allmealsforhomelocation));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Example: after scrolling to page 2, pageNo is 2, so coming back keeps the longer list;
		// on page 0 with no city search the first page is loaded again.
		if(pageNo == 0 && !isSearchedTerm) {
			getMeals();
		}

	}

	/**
	 * Search by city
	 */
	private void searchCity(String selection) {
		// Hide progress
		rLayoutProgress.setVisibility(View.GONE);
		// Null when the city cannot be resolved; then the message is shown and any list is
		// cleared.
		cityLatLon = HoricaUtils.getLatLonFromCityName(selection, getActivity());
		if (cityLatLon != null) {
			searchMeal(null, Double.valueOf(HoricaUtils.getLat(cityLatLon)), Double.valueOf(HoricaUtils.getLon(cityLatLon)), pageNo);
		} else {
			displayMsg();
			if(mealList != null) {
				mealList.clear();
				((ThuisafgehaaldAdapter)merchantListAdapter).notifyDataSetChanged(mealList);
			}
		}
	}

	/**
	 * Loads the current page of meals
	 */
	private void getMeals() {
		// Sends pageNo as a string; the response replaces the whole list instead of being
		// appended.
		ApiManager.getInstance().getThuisAfgehaaldDAO().getMeals(String.valueOf(pageNo), new Response.Listener<MealResponse>() {

			@Override
			public void onResponse(MealResponse response) {
				// The response can arrive after the fragment is detached, when views and
				// getActivity are no longer usable.
				if (isAdded() && response != null) {
					mealList = response.getMeal();
					((ThuisafgehaaldAdapter)merchantListAdapter).notifyDataSetChanged(mealList);
					// Hide progress
					rLayoutProgress.setVisibility(View.GONE);
					if(isSearchedTerm) { // the cases where the search happening based on the city value
						merchantListAdapter.notifyDataSetInvalidated();
					}
				}
				showMealMarker(mealList);
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				rLayoutProgress.setVisibility(View.GONE);
				// The flag stays true after the login screen is opened, so repeated failures open
				// it only once; a successful login sets it back to false.
				if(isAdded() && !ThuisafgehaaldHomeFragment.isTALoginCheck()) {
					Intent loginThuisafgehaald = new Intent(IntentEnum.ACTION_THUISAFGEHALD_LOGIN.getActionString());
					// Kept over this screen: the login's back and its success return here.
					loginThuisafgehaald.putExtra("allowToAddBackStack", true);
					((FragmentChangeListener) getActivity()).changeFragment(loginThuisafgehaald);
					ThuisafgehaaldHomeFragment.setTALoginCheck(true);
				}
			}
		}, getActivity());
	}

	/**
	 * Loads the next page of items
	 */
	@Override
	protected void getItems() {
		loadData();

	}

	@Override
	protected void resumeView() {}
	

	/**************************************** search **************************************************/
	private void searchMeal(String searchTerm, double lat, double lon, int pageNo) {


		// Reset for each new city search, because load refuses to page while it is false.
		hasMoreItem =true;// when once it set false it remains false from next onward
		isSearchedTerm = true;
		ApiManager.getInstance().getThuisAfgehaaldDAO().searchMeal(lat, lon,String.valueOf(pageNo), searchTerm, new Response.Listener<MealResponse>() {

			@Override
			public void onResponse(MealResponse response) {

				if (response != null) {
					mealList = response.getMeal();
					((ThuisafgehaaldAdapter)merchantListAdapter).notifyDataSetChanged(mealList);
					// An empty first page ends paging and shows the message; a null list leaves
					// hasMoreItem true.
					if(mealList !=null && mealList.size()==0){
						hasMoreItem=false;
						displayMsg();
					}
					if(isSearchedTerm) { // the cases where the search happening based on the city value
						merchantListAdapter.notifyDataSetInvalidated();
					}

				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Hide progress
				rLayoutProgress.setVisibility(View.GONE);
				MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
			}
		}, getActivity());

	}

	/**
	 * Loads the next page of meals, by city when a search is active
	 */
	private void loadData() {
		userScrolled = false;
		// pageNo is raised before the request and lowered again on error, so the next scroll
		// retries the same page. Example: page 0 is shown, a scroll asks for page 1, the request
		// fails, and pageNo goes back to 0.
		pageNo++;
		if(isSearchedTerm) {

			ApiManager.getInstance().getThuisAfgehaaldDAO().searchMeal(Double.valueOf(HoricaUtils.getLat(cityLatLon)), Double.valueOf(HoricaUtils.getLon(cityLatLon)),String.valueOf(pageNo), null, new Response.Listener<MealResponse>() {

				@Override
				public void onResponse(MealResponse response) {
					if (response != null) {
						List<Meal> mList = response.getMeal();
						// A null or empty page means no further pages, so load returns false from
						// now on.
						if(mList == null || mList.size()==0){
							hasMoreItem=false;
						}
						else {
							// New meals go onto the end of mealList and the adapter is told to
							// redraw.
							mealList.addAll(mList);
							merchantListAdapter.notifyDataSetChanged();
						}
						loading = false;
						showMealMarker(mealList);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Show Error msg To user

					MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
					loading = false;
					pageNo--;
				}
			}, getActivity());
		} else {
			// Home-location paging takes the same path as the city branch, but without
			// coordinates.
			ApiManager.getInstance().getThuisAfgehaaldDAO().getMeals(String.valueOf(pageNo), new Response.Listener<MealResponse>() {

				@Override
				public void onResponse(MealResponse response) {
					if (response != null) {
						List<Meal> mList = response.getMeal();
						if(mList == null || mList.size()==0){
							hasMoreItem=false;
						}
						else {
							mealList.addAll(mList);
							merchantListAdapter.notifyDataSetChanged();
						}
						loading = false;
						showMealMarker(mealList);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Show Error msg To user

					MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
					loading = false;
					pageNo--;
				}
			}, getActivity());
		}
	}
	
	/**
	 * It will load the data onScroll event.
	 * 
	 * @param firstVisibleItem
	 * @param visibleItemCount
	 * @param totalItemCount
	 * @param adapter
	 * @return boolean
	 */
	@Override
	protected boolean load(int firstVisibleItem, int visibleItemCount, int totalItemCount, Adapter adapter) {

		// Needs more than two rows in the adapter. Example: 20 rows, first visible 12, 4 visible
		// gives 20 - 16 = 4, which is within 5 rows of the end, so it returns true if hasMoreItem
		// is true and loading is false.
		if (adapter != null && adapter.getCount() > 2) {
			if (adapter != null && (adapter.getCount() - (firstVisibleItem + visibleItemCount)) <= 5 && hasMoreItem && !loading) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the meal detail screen with the meal id, the meal itself, and the cook id under the
	 * "id" key.
	 */
	private AdapterView.OnItemClickListener mealItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (merchantList != null) {
				Meal meal = (Meal) merchantList.getItemAtPosition(position);
				if (meal != null) {

					Intent intent = new Intent(IntentEnum.ACTION_MEAL_DETAIL.getActionString());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("mealId", meal.getId());
					intent.putExtra("meal", meal);
					intent.putExtra("id", meal.getCookId());
					((FragmentChangeListener) getActivity()).changeFragment(intent);
				}
			}

		}
	};

}
