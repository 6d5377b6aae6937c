/*
 * Lists meals from a paged search around a location and shows them on the map, with the device
 * location as the default and a chosen city as the alternative. Every search goes through
 * searchMeal, which reads the shared latitude, longitude and pageNo fields and appends each
 * returned page to mealList. Scrolling near the end of the list, picking a city from the
 * autocomplete, the keyboard search action and a resume with no results each start a request.
 * Tapping a meal asks the hosting activity to open its detail screen.
 */
package com.mividex.ui.ta;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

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
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.merchant.list.MerchantTypeListFragment;
import com.mividex.horica.utils.HoricaUtils;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.model.MONotification.NotificationType;

public class ThuisafgehaaldCurrentLocationFragment extends MerchantTypeListFragment {
    /**
     * Accumulates every page returned so far and is the list the adapter shows; it is cleared
     * before any search that starts again at page 0.
     */
    private List<Meal> mealList;
	/**
	 * Page to request next: reset to 0 for a new city or search and raised by one after each
	 * non-empty response.
	 */
	private int pageNo = 0;
	/**
	 * Set only by a touch scroll so that paging starts from the user's scrolling and not from
	 * layout passes; cleared after a page arrives or a city is picked.
	 */
	private boolean userScrolled;
	/**
	 * Coordinates sent with every request, taken from the last known device location or from the
	 * selected city.
	 */
	private double latitude;
	private double longitude;
	private String selection;

	/**
	 * The hosting activity must implement FragmentChangeListener, or the cast below throws
	 * ClassCastException.
	 */
	private OnItemClickListener mealItemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {

		    if (merchantList != null) {
		    	Meal meal = (Meal) merchantList.getItemAtPosition(position);

		        if (meal != null) {
					Intent intent = new Intent(IntentEnum.ACTION_MEAL_DETAIL.getActionString());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("mealId", meal.getId());
					intent.putExtra("meal", meal);
					// The cook id travels under the plain "id" key, apart from "mealId".
					intent.putExtra("id", meal.getCookId());
					((FragmentChangeListener)getActivity()).changeFragment(intent);
		        }
		    }
		}
	};
	
	@Override
	protected void postOnCreateView(View v) {
        merchantTypeEnum = MerchantType.MerchantTypeEnum.TA;
        
        mealList = new ArrayList<Meal>();
		// An existing adapter is kept; only a new one wraps the fresh mealList.
		if(merchantListAdapter==null)
			merchantListAdapter = new ThuisafgehaaldAdapter(getActivity(), mealList);

		merchantList.setAdapter(merchantListAdapter);
		merchantList.setOnItemClickListener(mealItemListener);
		
		fillCurrentLocationData();
		updateMapMaxHeight();
	}

	private void fillCurrentLocationData() {
		// The title and header come from the merchant type only when one is set; the listeners
		// below are attached either way.
		if(currentMerchantType!=null) {
			setTitle(currentMerchantType.getName());
			
			updateCurrentLocationHeader();
		}

		//Add on scroll listener to get more items when scrolling
		merchantList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {

				switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
						userScrolled = true;
						break ;

					default :	    		
						break ;
				}
			}

			@Override
			public void onScroll(final AbsListView  view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(userScrolled){
					// Setting loading before the request keeps further scroll events from sending
					// the same page again while it is in flight.
					if (load(firstVisibleItem, visibleItemCount, totalItemCount, merchantListAdapter)){
						loading = true;

						searchMeal(null);

					}
				}
			}
		});
		
		autoComplete.addTextChangedListener(new CityTextWatcher());
		autoComplete.setOnItemClickListener(new OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A new city restarts paging from the first page, in an emptied list, because the
				// response handler appends to it.
				pageNo = 0;
				if(mealList!=null)
					mealList.clear();

				// Stored so that setCityLocation and the search action can look up this city's
				// coordinates.
				selection = (String)parent.getItemAtPosition(position);
		        setCityLocation();

				hideSoftInput();
				userScrolled = false;

				updateHeaderText(getString(R.string.filtermealsfor) + " " + selection);
		    }
			
		});
		
		autoComplete.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				boolean handled = false;

				// Other editor actions return false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					pageNo = 0;
					
					if (!TextUtils.isEmpty(autoComplete.getText())) {
						autoComplete.dismissDropDown();
					} else {
						//refresh for empty autocomplete
						updateCurrentLocationHeader();
					}
					
					if(mealList!=null && mealList.size()>0)
						mealList.clear();

					      // With a city available the search uses that city's coordinates,
					      // otherwise the device location.
					      if (isCityAvailable) {
                              setCityLocation();
					      } else {
						setUserLocation();
					      }

					hideSoftInput();
					
					handled = true;
				}
				
				return handled;
			}
		});  
	}

	public void updateCurrentLocationHeader() {
		updateHeaderText(getString(R.string.allmealsforcurrentlocation));
	}
	
	@Override
	protected void getItems() {
		setUserLocation();
	}
	
	@Override
	protected void resumeView() { }
	
	@Override
	public void onResume() {
		super.onResume();
		// A resume searches from the last known location only when no results are shown, since
		// resumeView does nothing.
		if(mealList==null || mealList.isEmpty())
			setUserLocation();
	}
	
	/**
	 * The search term is passed through unchanged; every call here passes null, so results depend
	 * on location and page only.
	 */
	private void searchMeal(String searchTerm) {
		ApiManager.getInstance().getThuisAfgehaaldDAO().searchMeal(latitude, longitude, String.valueOf(pageNo), searchTerm, new Response.Listener<MealResponse>() {
		    @Override
		    public void onResponse(MealResponse response) {
		    	//user already navigate to other page
		    	if(isVisible()){
		    		// A response that arrives after the fragment has left the screen or lost its
		    		// activity is dropped, so no views are touched.
		    		if(getActivity()==null)
		    			return;
		    		
		    		if (response != null) {
			    		List<Meal> mList = response.getMeal();
			    		
			    		if(mealList==null) {
			    			mealList = new ArrayList<Meal>();
			    		}
				        
			    		// Results are appended rather than replacing the list, which is why the
			    		// search paths clear mealList first.
			    		mealList.addAll(mList);

			    		if (mealList.size() == 0) {
			    			//this is last item
			    			hasMoreItem = false;
			    		} else {
			    			hasMoreItem = true;
			    		}
			    		
			    		// With nothing at all to show, the adapter is refreshed and a message is
			    		// displayed; otherwise the page counter moves on.
			    		if(mealList.size()==0){
			    			((ThuisafgehaaldAdapter)merchantListAdapter).notifyDataSetChanged(mealList);
			    			displayMsg();
			    		}else{ //Load more items
			    			((ThuisafgehaaldAdapter)merchantListAdapter).notifyDataSetChanged(mealList);
			    			pageNo++;
			    			userScrolled = false;
			    			
			    			rLayoutProgress.setVisibility(View.GONE);
			    		}
			    		
			    		//Show Markers on the map
			    		showMealMarker(mealList);
			    		
			    		// Cleared only for a non-null response; the error listener clears it on
			    		// failure.
			    		loading = false;
		    		}
		    	}
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	rLayoutProgress.setVisibility(View.GONE);
		    	loading = false;
		    	MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), NotificationType.ERROR);
		    }
		}, getActivity());
	}
	
    @Override
	protected boolean load(int firstVisibleItem, int visibleItemCount, int totalItemCount, Adapter adapter) {
    	// Loads only when the adapter holds more than two rows, the last visible row is within
    	// five of the end, more items are expected and no request is running; e.g. 20 rows with
    	// rows 12 to 15 visible gives 20 − 16 = 4 ≤ 5, so the next page is fetched.
    	return (adapter==null || adapter.getCount()>2) && adapter!=null && (adapter.getCount() - (firstVisibleItem + visibleItemCount)) <= 5 && hasMoreItem && !loading; 
    }
	
	private void setUserLocation(){
		// Without a last known location nothing is requested and the coordinates keep their
		// previous values.
		if(CoreUtils.getLocationService().getLastLocation(getActivity())!=null){
	    	latitude = CoreUtils.getLocationService().getLastLocation(getActivity()).getLatitude();
	    	longitude = CoreUtils.getLocationService().getLastLocation(getActivity()).getLongitude();
	    	searchMeal(null);
    	}
	}
	
	private void setCityLocation(){
		// When the city name cannot be resolved the lookup returns null and no search is made.
		String cityLatLon = HoricaUtils.getLatLonFromCityName(selection, getActivity());
    	
    	if(cityLatLon!=null){
	    	latitude = Double.valueOf(HoricaUtils.getLat(cityLatLon));
	    	longitude = Double.valueOf(HoricaUtils.getLon(cityLatLon));
	    	searchMeal(null);
    	}
	}
}
