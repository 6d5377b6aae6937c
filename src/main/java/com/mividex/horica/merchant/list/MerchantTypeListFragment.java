/*
 * Shows merchants in a swipeable list under a stretchable map header and loads them page by page
 * from the API using the location service's coordinates, the merchant type ids and the search
 * text. onCreate reads the merchant type from the arguments, onCreateView builds the list with a
 * map header and a location warning row, and postOnCreateView wires the adapter, search field and
 * scroll paging. onResume starts the first load through resumeView, and responses pass through
 * getMerchants or getTBMerchants into refreshMerchantData. onTouch sends list touches to the map
 * buttons or the MapView, or uses them to drag the map header between its minimum and maximum
 * height. The fields hasMoreItem, loading and offset coordinate paging, and swipes on rows add or
 * remove merchants as favourites through the favourite API.
 */
package com.mividex.horica.merchant.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mividex.core.IntentEnum;
import com.mividex.core.Location.LocationService.OnUpdateLocationChange;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.CitiesResponse;
import com.mividex.core.api.model.City;
import com.mividex.core.api.model.Favourite.FavouriteTypeEnum;
import com.mividex.core.api.model.FavouriteResponse;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.MerchantType.MerchantTypeEnum;
import com.mividex.core.api.model.MerchantsResponse;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.utils.AnimationUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.widget.swipe.listview.BaseSwipeListViewListener;
import com.mividex.core.widget.swipe.listview.SwipeListView;
import com.mividex.horica.BaseFragment;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaConstant;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MONotification.NotificationType;

/**
 * This class handles merchant list fragment
 */
public class MerchantTypeListFragment extends BaseFragment implements View.OnClickListener, OnUpdateLocationChange, OnCameraChangeListener,
        View.OnTouchListener, OnItemClickListener {

    /**
     * Request code for the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 3333;

    /**
     * List used when Merchant types in the current location are loaded
     */
    protected SwipeListView merchantList;

    /**
     * The merchant type shown in this list.
     */
    protected MerchantType currentMerchantType;

    /**
     * Created in postOnCreateView only when still null, so a subclass can supply its own first;
     * refreshMerchantData, onItemClick and the swipe listener cast it to MerchantListAdapter, so
     * it must be that type.
     */
    protected BaseAdapter merchantListAdapter;

    /**
     * Status area holding the progress bar and status text; onCreateView pads its top by the map's
     * minimum height, and updateLocationRow adds the warning row's height to its top margin.
     */
    protected RelativeLayout rLayoutProgress;

    /**
     * Result of the Play services check in onCreateView; every MapView lifecycle forward requires
     * it to be SUCCESS, and onResume shows the Play services error dialog for any other value.
     */
    private int status = ConnectionResult.SUCCESS;

    /**
     * Zoom used for each camera move to the current location, both in setUpMap and for the current
     * location button.
     */
    private static final int ZOOM_LEVEL_TEN = 10;

    /**
     * Hidden by updateHeaderText once header text is shown instead.
     */
    private View imgStretch;

    /**
     * Expand or collapse map view on user click
     */
    private Button mapExpandCollapse;

    /**
     * Recenters the camera in onClick; onTouch forwards to it any touch that lands inside its hit
     * rect.
     */
    private Button currentLocation;

    /**
     * To get the view hit co-ordinates
     */
    private Rect rect = new Rect();

    /**
     * Indicate whether Map is expanded view or not.
     */
    private boolean isExpanded = false;

    /**
     * Merchant type with fixed number of categories in the application.
     * Default type is set to SHOP
     */
    protected MerchantTypeEnum merchantTypeEnum = MerchantTypeEnum.SHOP;

    /**
     * Search string for calling api only for new input, else no need to call same until user changes the text
     */
    private String searchString = null;

    /**
     * Set by refreshMerchantData after search results are applied; compared with searchString,
     * ignoring case, both to skip repeating the same search and to pick the adapter call for the
     * results.
     */
    private String lastUsedSearchString = null;

    /**
     * Minimum value required to expand the map
     */
    private int maxScrollToOpen = 400;

    /**
     * This is the original height of the MapView.
     */
    private int minHeightOfView;

    /**
     * Maximum height that can be obtained by Map
     */
    protected int maxHeightOfView;

    /**
     * Map header row, added first to the list; gestures and the toggle button resize its layout
     * height between minHeightOfView and maxHeightOfView.
     */
    private ViewGroup header;

    /**
     * This is the actual height of the MapView while animating.
     */
    private int lastHeight = 0;

    /**
     * Indicates whether it is touch event or click event on List.
     */
    private boolean isTouch = false;

    /**
     * Value of scrollingState once a finger has moved down past minYToScroll; 0 means no direction
     * has been decided yet.
     */
    private static final int SCROLLING_DOWN = 1;

    /**
     * Value of scrollingState once a finger has moved up past minYToScroll.
     */
    private static final int SCROLLING_UP = -1;

    /**
     * Adapter for AutoCompleteText view.
     */
    private ArrayAdapter<String> arraySearchAdapter;

    /**
     * AutoComplete text view
     */
    protected AutoCompleteTextView autoComplete;

    /**
     * Container of the search field, hidden by hideSearchView.
     */
    private LinearLayout searchView;

    /**
     * Status circle text view.
     */
    protected TextView txtvStatusCircle;

    /**
     * Hidden whenever the status area shows a message rather than a spinner.
     */
    private ProgressBar progressBar;

    /**
     * array of cities for auto complete
     */
    private List<String> arrayCity;

    /**
     * Helps to detect scrolling related properties.
     */
    private VelocityTracker velocityTracker;

    /**
     * Scrolling down = 1, scrolling up = -1
     */
    private int scrollingState = 0;

    /**
     * This is the y value from which the user press on the screen.
     */
    private float downY;

    /**
     * This is the x value from which the user press on the screen.
     */
    private float downX;

    /**
     * Distance between the current y and downY.
     */
    private float deltaY;

    /**
     * This is the first visible position while the user start touch the screen.
     */
    private int firstVisiblePositionWhileTouch = 0;

    /**
     * Min y to scroll
     */
    private int minYToScroll = 20;

    /**
     * Header text, shown by updateHeaderText in place of the stretch indicator.
     */
    protected TextView txtHeader;

    /**
     * Location warning row, added as the second list header and measured by updateLocationRow.
     */
    private View headerView;

    /**
     * Top margin of the progress area as inflated, before the warning row's height is added.
     */
    private int progressTopMargin;
    /**
     * Holds a single type id taken from the merchantTypeObject argument or the "id" argument; it
     * stays null when neither is given, and is passed to every merchant request and cluster marker
     * load.
     */
    private List<String> merchantTypeIds;

    /**
     * Favourite icon of the row swiped last; getFavoriteList animates whichever view this holds
     * when its response arrives.
     */
    private View favoriteView;

    /**
     * Check if more list data available
     */
    protected boolean hasMoreItem = true;
    /**
     * Set true by the scroll listener before a next page request and reset by both getMerchants
     * callbacks; load refuses to page while it is true.
     */
    protected boolean loading;
    /**
     * Number of items already in the adapter when the next page is requested; new searches pass 0
     * directly.
     */
    protected int offset;
    /**
     * Set true by every city response and false by a city request error.
     */
    protected boolean isCityAvailable;

    /**
     * Map view to show current location
     */
    private MapView mMapView;

    /**
     * Prefers the merchantTypeObject argument, deriving merchantTypeEnum from its type name; with
     * only an "id" argument the enum keeps its SHOP default and only the id list is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentMerchantType = (MerchantType) getArguments().get("merchantTypeObject");
            if (currentMerchantType != null) {
                merchantTypeEnum = MerchantTypeEnum.fromName(currentMerchantType.getType());
                merchantTypeIds = new ArrayList<String>();
                merchantTypeIds.add(currentMerchantType.getId());
            } else if (!TextUtils.isEmpty(getArguments().getString("id"))) {
                merchantTypeIds = new ArrayList<String>();
                merchantTypeIds.add(getArguments().getString("id"));
            }
        }
    }

    /**
     * Registers a listener that recomputes maxHeightOfView after every layout of the list, as the
     * list height minus one item height, so one row stays visible under a fully expanded map; for
     * example a 1200 px list with 150 px items gives 1050. Each call adds another listener, and
     * onCreateView calls it once.
     */
    public void updateMapMaxHeight() {
        /*
         * Adding On Layout Change Listener to get the ListView height after its layout so that Maximum height
		 * required by MapView can be achieved by substracting Listitem height from List height
		 */
        merchantList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            /**
             * Notification that the layout of the merchant list has changed
             */
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                maxHeightOfView = merchantList.getHeight()
                                  - (int) getResources().getDimension(R.dimen.list_item_height);
            }
        });
    }

    /**
     * Registers for location updates.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Location and GPS status callbacks, newLocationChange and gpsStatusChanged, arrive only
        // between onStart and onStop.
        CoreUtils.getLocationService().addOnUpdateLocationChangeListener(this);
    }

    /**
     * Unregisters from location updates.
     */
    @Override
    public void onStop() {
        super.onStop();
        CoreUtils.getLocationService().removeOnUpdateLocationChangeListener(this);
    }

    /*
     * (non-Javadoc)
     * @see com.mividex.horica.BaseFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both header rows are added before postOnCreateView sets the adapter, because older
        // platform ListViews accept header views only before setAdapter.
        final View v = inflater.inflate(R.layout.merchant_list, container, false);
        merchantList = (SwipeListView) v.findViewById(R.id.merchantListView);
        rLayoutProgress = (RelativeLayout) v.findViewById(R.id.rLayoutProgress);
        // Base margin read before updateLocationRow changes it, so each later call adds the
        // warning row height to this value rather than stacking it.
        progressTopMargin = ((RelativeLayout.LayoutParams) rLayoutProgress.getLayoutParams()).topMargin;
        minHeightOfView = getResources().getDimensionPixelSize(R.dimen.map_min_height);
        // Top padding equal to the collapsed map height keeps the status text below the map
        // header.
        rLayoutProgress.setPadding(0, minHeightOfView, 0, 0);
        // Inflated with the list as parent only to get matching layout params; the list header is
        // attached further down.
        header = (ViewGroup) inflater.inflate(R.layout.header_mapview, merchantList, false);
        mapExpandCollapse = (Button) header.findViewById(R.id.btnExpandCollapse);
        currentLocation = (Button) header.findViewById(R.id.btncurrentLocation);
        txtHeader = (TextView) header.findViewById(R.id.txtHeaderView);
        imgStretch = header.findViewById(R.id.stretchIndicatior);

        currentLocation.setOnClickListener(this);
        merchantList.addHeaderView(header);
        txtvStatusCircle = (TextView) v.findViewById(R.id.txtvStatusCircle);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mapExpandCollapse.setOnClickListener(this);
        arrayCity = new ArrayList<String>();
        autoComplete = (AutoCompleteTextView) v.findViewById(R.id.autoComplete);
        // Lets onTouch see every list touch before the list handles it, which the map resizing and
        // hit routing depend on.
        merchantList.setOnTouchListener(this);
        headerView = inflater.inflate(R.layout.location_warning_row, merchantList, false);
        // Runs before the row is added so the status margin already includes its measured height.
        updateLocationRow();
        merchantList.addHeaderView(headerView);
        searchView = (LinearLayout) v.findViewById(R.id.search_view);

        postOnCreateView(v);

        // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
        MapsInitializer.initialize(getActivity().getApplicationContext());

        // Only when this check succeeds is the MapView looked up and created, so mMapView stays
        // null otherwise and every lifecycle forward checks for it.
        status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        if (status == ConnectionResult.SUCCESS) {
            mMapView = (MapView) header.findViewById(R.id.map);
            // MapView requires its own onCreate with the saved state before any other lifecycle
            // call; onSaveInstanceState forwards the matching state.
            mMapView.onCreate(savedInstanceState);
            setUpMapIfNeeded();
        }

        // exppandMap clears isExpanded so the toggle flips it back to true and resizes the header
        // toward maxHeightOfView from a start height of 0.
        if (isExpanded) {
            exppandMap(0);
        }

        setSwipeListener();

        // Runs last, after the list exists, so the layout listener can read the list's height.
        updateMapMaxHeight();
        return v;

    }

    /**
     * Shows the given text in the map header.
     *
     * @param headerText header text
     */
    protected void updateHeaderText(String headerText) {
        // Shows the text and hides the stretch indicator in its place.
        txtHeader.setVisibility(View.VISIBLE);
        txtHeader.setText(headerText);
        imgStretch.setVisibility(View.GONE);
    }

    /**
     * Update location bar.
     *
     * @note: used to detect gpsStatusChanged
     */
    private void updateLocationRow() {
        // Does nothing before onCreateView has inflated the row. Shows the warning when the
        // location service reports location disabled, then measures the row with unspecified specs
        // so its height is known before layout, and moves the status area down by that height; for
        // example a 48 px row over a base margin of 10 gives 58.
        if (headerView != null) {
            if (!CoreUtils.getLocationService().isLocationEnable()) {
                headerView.findViewById(R.id.warning).setVisibility(View.VISIBLE);
            } else {
                headerView.findViewById(R.id.warning).setVisibility(View.GONE);
            }

            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            headerView.measure(widthSpec, heightSpec);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rLayoutProgress.getLayoutParams();
            params.setMargins(params.leftMargin, progressTopMargin + headerView.getMeasuredHeight(), params.rightMargin,
                    params.bottomMargin);
            rLayoutProgress.setLayoutParams(params);
            rLayoutProgress.requestLayout();
        }
    }

    /**
     * Get merchant items.
     */
    protected void getItems() {
        // Uses the current searchString and offset fields, so the scroll listener sets offset
        // before calling it.
        getMerchantsByMerchantId(merchantTypeIds, searchString, offset);
    }

    /**
     * Post onCreateView call.
     *
     * @param v the v
     */
    protected void postOnCreateView(final View v) {

        // Protected hook that subclasses can extend; the adapter gets the location service
        // coordinates once, at creation.
        if (merchantListAdapter == null) {
            merchantListAdapter = new MerchantListAdapter(getActivity(), R.layout.merchant_list_item,
                    CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE());
        }
        merchantList.setAdapter(merchantListAdapter);
        merchantList.setOnItemClickListener(this);
        // TB types get no city suggestions and a postal code hint; their search text still goes
        // through the IME search action below.
        if (!MerchantTypeEnum.TB.equals(merchantTypeEnum)) {
            // Suggestions appear after a single typed character.
            autoComplete.setThreshold(1);
            autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showLoadingView(true);
                    // A chosen city becomes the search term and restarts the list from offset 0.
                    searchString = (String) parent.getItemAtPosition(position);
                    getMerchantsByMerchantId(merchantTypeIds, searchString, 0);
                    GAHelper.logEvent(AnalyticsEventCategory.MERCHANT_LIST.getName(), AnalyticsEventAction.SEARCH.getName(), searchString,
                            getActivity());
                    hideSoftInput();
                }
            });
            autoComplete.addTextChangedListener(new CityTextWatcher());
        } else {
            autoComplete.setHint(R.string.postalcode);
        }

        merchantList.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // load decides whether to page; offset becomes the current item count, so with 20
                // merchants shown the next request starts at 20.
                if (load(firstVisibleItem, visibleItemCount, totalItemCount, merchantListAdapter)) {
                    loading = true;
                    offset = merchantListAdapter.getCount();
                    getItems();
                }

            }
        });

        autoComplete.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // The text from the field is never null; when it equals the last applied
                    // search, ignoring case, no request is sent, but the dropdown and keyboard are
                    // still closed and the search is still logged. The first search always
                    // requests because lastUsedSearchString starts null.
                    searchString = autoComplete.getText().toString();
                    if (!searchString.equalsIgnoreCase(lastUsedSearchString)) {
                        showLoadingView(true);
                        getMerchantsByMerchantId(merchantTypeIds, searchString, 0);
                    }
                    autoComplete.dismissDropDown();
                    hideSoftInput();
                    GAHelper.logEvent(AnalyticsEventCategory.MERCHANT_LIST.getName(), AnalyticsEventAction.SEARCH.getName(), searchString,
                            getActivity());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs only when the user hint is visible: refreshes the warning row, loads or reuses data,
     * and forwards resume to the MapView, fetching the map here if it was not available during
     * onCreateView. Any other status shows the Play services error dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            updateLocationRow();
            resumeView();
            if (status == ConnectionResult.SUCCESS && mMapView != null) {
                mMapView.onResume();
                if (mMap == null) {
                    // Try to obtain the map from the MapView.
                    mMap = mMapView.getMap();
                    // Check if we were successful in obtaining the map.
                    if (mMap != null) {
                        setUpMap();
                    }
                }
            } else {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.show();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // MapView requires its host to forward pause, destroy and low memory calls; each forward
        // is skipped when Play services failed and no MapView was created.
        if (status == ConnectionResult.SUCCESS && mMapView != null) {
            mMapView.onPause();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (status == ConnectionResult.SUCCESS && mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (status == ConnectionResult.SUCCESS && mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    /**
     * Resume view.
     */
    protected void resumeView() {
        // Camera changes load cluster markers for all types except TB
        if (null != mMap && !MerchantTypeEnum.TB.equals(merchantTypeEnum)) {
            setMapCameraChangeListener(this);
        }
        // The id list is rebuilt from the type object on each resume; an adapter that already
        // holds items is only redrawn, otherwise the first page is fetched.
        if (currentMerchantType != null) {
            merchantTypeIds = new ArrayList<String>();
            merchantTypeIds.add(currentMerchantType.getId());

            if (merchantListAdapter != null && merchantListAdapter.getCount() > 0) {
                merchantListAdapter.notifyDataSetChanged();
                rLayoutProgress.setVisibility(View.GONE);
            } else {
                getMerchantsByMerchantId(merchantTypeIds, searchString, 0);
            }

            // The title is the type name up to its last dot; for example "Bars.list" gives "Bars",
            // while a name whose only dot is first, or with no dot, is used whole.
            String merchantTag = currentMerchantType.getName();
            int indexOfLast = merchantTag.lastIndexOf('.');
            if (indexOfLast > 0) {
                setTitle(merchantTag.substring(0, indexOfLast));
            } else {
                setTitle(merchantTag);
            }
        } else if (getArguments() != null && getArguments().getBoolean("EventVoucher")) {

        } else {
            // Without a type the list shows nearby merchants of every type, with no type ids and
            // no search term.
            setTitle(R.string.inmyneighborhood);
            getMerchants(null, null, 0);
            GAHelper.logScreen(AnalyticsScreenName.NEIGHBORHOOD_SEARCH.getName(), getActivity());
        }
    }

    /**
     * Does nothing once mMap is set; setUpMap runs only when the MapView returns a map.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // Try to obtain the map from the MapView.
            mMap = mMapView.getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Centers the camera on the location service coordinates at zoom 10 without zoom controls. The
     * marker listener sets markerClicked so onCameraChange skips the next reload, and returning
     * false keeps the map's default marker click behaviour.
     */
    private void setUpMap() {
        LatLng latLng = new LatLng(CoreUtils.getLocationService().getNL_LATITUDE(),
                CoreUtils.getLocationService().getNL_LONGITUDE());
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL_TEN));
        updateCurrentLocation(false);
        mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                markerClicked = true;
                return false;
            }
        });
    }

    /**
     * Get merchants based on type id's and searchTerm.
     *
     * @param merchantTypeIds List of merchant type
     * @param searchTerm      String search term
     * @param offset          the offset
     */
    private void getMerchantsByMerchantId(List<String> merchantTypeIds, final String searchTerm, int offset) {

        // TB merchants come from the restaurants API by search term only, so type ids and offset
        // are ignored and that list is not paged.
        if (MerchantTypeEnum.TB.equals(merchantTypeEnum)) {
            getTBMerchants(searchTerm);
        } else {
            getMerchants(merchantTypeIds, searchTerm, offset);
        }
    }

    /**
     * Requests one page of ITEM_PER_PAGE merchants at the given offset near the location service
     * coordinates, filtered by type ids and search term.
     */
    private void getMerchants(List<String> merchantTypeIds, final String searchTerm, final int offset) {
        ApiManager.getInstance().getMerchantDAO().getMerchants(null, CoreUtils.getLocationService().getNL_LATITUDE(),
                CoreUtils.getLocationService().getNL_LONGITUDE(), null, searchTerm, merchantTypeIds,
                new Listener<MerchantsResponse>() {

                    @Override
                    public void onResponse(MerchantsResponse response) {
                        // Responses that arrive after the fragment is detached or paused are
                        // dropped.
                        if (getActivity() != null && isResumed()) {
                            rLayoutProgress.setVisibility(View.GONE);

                            if (response != null) {
                                if (response.getTotalResults() > 0 && response.getMerchants() != null && response.getMerchants().size() > 0) {
                                    // Results are applied only when the search field still shows
                                    // the requested term or is blank; for example a response for
                                    // "Utrecht" is discarded if the field now reads "Utr".
                                    // hasMoreItem is updated either way.
                                    if (autoComplete.getText().toString().equals(searchTerm)
                                            || autoComplete.getText().toString().trim().length() == 0) {
                                        refreshMerchantData(response.getMerchants());
                                        rLayoutProgress.setVisibility(View.GONE);
                                    }

                                    // ITEM_PER_PAGE is the page size passed with the request, and
                                    // further pages are requested while totalResults reaches it.
                                    // For example, 12 results means no more paging.
                                    hasMoreItem = response.getTotalResults() >= HoricaConstant.ITEM_PER_PAGE;
                                } else if (offset == 0) {
                                    // An empty first page clears the list and shows the no results
                                    // text in black, unlike the red error text.
                                    hasMoreItem = false;
                                    refreshMerchantData(null);
                                    displayMsg();
                                    txtvStatusCircle.setTextColor(Color.BLACK);

                                } else {
                                    // An empty later page only stops further paging and keeps the
                                    // items already shown.
                                    hasMoreItem = false;
                                }
                            }
                            // Both outcomes end the loading view and allow the next page request.
                            showLoadingView(false);
                            loading = false;
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On error the status area stays visible with the error text in red, and
                        // the list is cleared when the first page failed.
                        rLayoutProgress.setVisibility(View.VISIBLE);
                        // The error is shown twice: as a global error notification and as the
                        // status text below the map.
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), NotificationType.ERROR);
                        showLoadingView(false);
                        txtvStatusCircle.setText(error.getMessage());
                        progressBar.setVisibility(View.GONE);
                        txtvStatusCircle.setTextColor(Color.RED);
                        if (offset == 0) {
                            refreshMerchantData(null);
                        }
                        loading = false;

                    }
                }, getActivity(), HoricaConstant.ITEM_PER_PAGE, null, offset, null);
    }

    /**
     * Unlike getMerchants, this does not touch hasMoreItem, loading or offset, and places map
     * markers for the results it applies.
     */
    private void getTBMerchants(final String searchTerm) {
        ApiManager.getInstance().getRestaurantsDAO().getMerchants(CoreUtils.getLocationService().getNL_LATITUDE(),
                CoreUtils.getLocationService().getNL_LONGITUDE(), searchTerm, null, null, new Listener<MerchantsResponse>() {

                    @Override
                    public void onResponse(MerchantsResponse response) {
                        if (getActivity() != null && isResumed()) {
                            rLayoutProgress.setVisibility(View.GONE);

                            if (response != null) {
                                // A positive total passes the merchant list on as is;
                                // refreshMerchantData treats a null list as clearing the adapter.
                                if (response.getTotalResults() > 0) {
                                    if (autoComplete.getText().toString().equals(searchTerm)
                                            || autoComplete.getText().toString().trim().length() == 0) {
                                        refreshMerchantData(response.getMerchants());
                                        rLayoutProgress.setVisibility(View.GONE);
                                        showMarker(response.getMerchants());
                                    }
                                } else {
                                    refreshMerchantData(null);
                                    progressBar.setVisibility(View.GONE);
                                    displayMsg();
                                }
                            }
                            showLoadingView(false);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error the status area is hidden rather than showing the error text as
                        // getMerchants does.
                        rLayoutProgress.setVisibility(View.GONE);
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), NotificationType.ERROR);
                        showLoadingView(false);
                    }
                }, getActivity());
    }

    /**
     * Update data on UI.
     *
     * @param merchants the merchant to append on current list
     * @note Used to refresh merchant data / append new data based on listener from API.
     */
    protected void refreshMerchantData(List<Merchant> merchants) {
        // TB results always go through notifyDataSetChanged(list). Otherwise, with no search text
        // and no earlier search, results go through updateData, the path taken by plain paging.
        // With a search, the same term as last time, ignoring case, is treated as a further page
        // through updateData, a new term goes through notifyDataSetChanged(list), the term is
        // recorded, and cluster markers are cleared when results exist. For example, searching
        // "Delft" sends page one to notifyDataSetChanged and page two to updateData.
        if (merchants != null) {
            if (MerchantTypeEnum.TB.equals(merchantTypeEnum)) {
                ((MerchantListAdapter) merchantListAdapter).notifyDataSetChanged(merchants);
            } else if (TextUtils.isEmpty(searchString) && !(TextUtils.isEmpty(searchString) && !TextUtils.isEmpty(lastUsedSearchString))) {
                ((MerchantListAdapter) merchantListAdapter).updateData(merchants);
            } else {
                if (searchString.equalsIgnoreCase(lastUsedSearchString)) {
                    ((MerchantListAdapter) merchantListAdapter).updateData(merchants);
                } else {
                    ((MerchantListAdapter) merchantListAdapter).notifyDataSetChanged(merchants);
                }
                lastUsedSearchString = searchString;
                if (merchants.size() > 0) {
                    clearMarkerMap();
                }
            }
            rLayoutProgress.setVisibility(View.GONE);
        } else {
            ((MerchantListAdapter) merchantListAdapter).notifyDataSetChanged(null);
        }
    }

    /**
     * Routes each list touch in three stages: hit testing for the map buttons and map, then drag
     * handling that resizes the header, then the swipe list's own listener for some merchant
     * types.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        // Scrolling is re-enabled on every event; only the map branch turns it off, for as long as
        // the MapView gets the gesture.
        merchantList.scrollable = true;
        // Hit testing is skipped during an upward drag so the drag keeps shrinking the header
        // instead of being taken by the map.
        if (scrollingState != SCROLLING_UP) {
            int childCount = merchantList.getChildCount();
            int[] listViewCoords = new int[2];
            merchantList.getLocationOnScreen(listViewCoords);
            // Converts raw screen coordinates to list coordinates; for example a list at screen y
            // 200 touched at raw y 350 gives y 150.
            int x = (int) motionEvent.getRawX() - listViewCoords[0];
            int y = (int) motionEvent.getRawY() - listViewCoords[1];
            if (childCount > 0) {
                // The buttons are tested before the header because they lie inside the header's
                // area and would otherwise go to the map.
                mapExpandCollapse.getHitRect(rect);
                if (rect.contains(x, y)) {
                    mapExpandCollapse.dispatchTouchEvent(motionEvent);
                    return true;
                }

                currentLocation.getHitRect(rect);
                if (rect.contains(x, y)) {
                    currentLocation.dispatchTouchEvent(motionEvent);
                    return true;
                }
                // Other touches on the header go to the MapView, with list scrolling off until the
                // finger lifts; without a MapView the touch falls through to drag handling.
                header.getHitRect(rect);
                if (rect.contains(x, y)) {
                    if (null != mMapView) {
                        merchantList.scrollable = false;
                        mMapView.dispatchTouchEvent(motionEvent);
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                            merchantList.scrollable = true;
                        }
                        return true;
                    }
                }
            }
        }

        switch (motionEvent.getActionMasked()) {
            // Records where the gesture starts, which row is first visible, and starts a velocity
            // tracker; an expanded map consumes the down event so the list does not start its own
            // gesture.
            case MotionEvent.ACTION_DOWN:
                /** get first item touch coordinates */
                downY = motionEvent.getRawY();
                downX = motionEvent.getRawX();
                /** create velocityTracker instance */
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(motionEvent);
                /** get first visible item while touch */
                firstVisiblePositionWhileTouch = merchantList.getFirstVisiblePosition();
                if (isExpanded) {
                    return true;
                }
                break;

            // Decides the final header height: an upward drag collapses a header taller than its
            // minimum; a drag that began at the top of the list expands when it went down more
            // than maxScrollToOpen and the header is not already at its maximum, and otherwise a
            // downward drag collapses. For example a 450 px downward drag expands, while a 300 px
            // one collapses.
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    boolean cosumeTouchEvent = false;
                    ViewGroup.LayoutParams params = header.getLayoutParams();
                    if (scrollingState == SCROLLING_UP && params.height > minHeightOfView) {
                        collapsMap(params.height);
                        cosumeTouchEvent = true;
                    } else if (firstVisiblePositionWhileTouch == 0) {
                        if (scrollingState == SCROLLING_DOWN && params.height != maxHeightOfView && deltaY > maxScrollToOpen) {
                            exppandMap(params.height);
                        } else if (scrollingState == SCROLLING_DOWN) {
                            collapsMap(params.height);
                        }

                    }
                    // All gesture state is cleared and the tracker recycled and nulled, so later
                    // move and up events without a new down event skip their branches.
                    lastHeight = 0;
                    deltaY = 0;
                    velocityTracker.addMovement(motionEvent);
                    velocityTracker.computeCurrentVelocity(1000);
                    /** recycle velocityTracker instance */
                    velocityTracker.recycle();
                    velocityTracker = null;
                    downY = 0;
                    downX = 0;
                    scrollingState = 0;
                    // A drag past minYToScroll set isTouch, which suppresses the click; a tap
                    // performs it. isTouch stays set only for the length of a drag, and
                    // onCameraChange reads it.
                    if (!isTouch) {
                        v.performClick();
                    } else {
                        isTouch = false;
                    }
                    if (cosumeTouchEvent) {
                        return true;
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(motionEvent);
                    velocityTracker.computeCurrentVelocity(1000);

                    /** get velocityTracker xVelocity = negative or positive numbers */
                    float velocityX = Math.abs(velocityTracker.getXVelocity());
                    /** get velocityTracker yVelocity = negative or positive numbers */
                    float velocityY = Math.abs(velocityTracker.getYVelocity());
                    // deltaY is an absolute distance, so direction comes only from comparing the
                    // current y with downY.
                    deltaY = Math.abs(motionEvent.getRawY() - downY);
                    float deltaX = Math.abs(motionEvent.getRawX() - downX);

                    // Below 20 px, a mostly horizontal move breaks out to the swipe handling,
                    // while a mostly vertical one returns false to leave it to the list.
                    if (deltaY < minYToScroll) {
                        if (deltaX > deltaY) {
                            break;
                        } else {
                            return false;
                        }
                    } else {
                        if (this.downY < motionEvent.getRawY()) {
                            scrollingState = SCROLLING_DOWN;
                        } else if (this.downY > motionEvent.getRawY()) {
                            scrollingState = SCROLLING_UP;
                        }
                        isTouch = true;
                    }

                    // The header resizes only when the gesture began with the top row visible and
                    // vertical velocity exceeds horizontal velocity.
                    if (firstVisiblePositionWhileTouch <= 0) {
                        if (velocityY > velocityX) {
                            // Header view params.
                            ViewGroup.LayoutParams params = header.getLayoutParams();
                            // The header follows the finger at a reduced rate: a 100 px drag
                            // changes its height by 80 px. lastHeight holds the height when
                            // resizing began, so each move sets the height from that start instead
                            // of adding up.
                            float tempDeltaY = deltaY / 1.25f;
                            // Shrinking consumes the event so the list does not scroll at the same
                            // time; growing only applies while the header is between its minimum
                            // and maximum, and lets the event go on.
                            if (scrollingState == SCROLLING_UP && params.height > minHeightOfView) {
                                if (lastHeight == 0) {
                                    lastHeight = params.height;
                                }
                                params.height = lastHeight - (int) tempDeltaY;
                                header.setLayoutParams(params);
                                return true;
                            } else if (scrollingState == SCROLLING_DOWN && params.height < maxHeightOfView
                                    && params.height >= minHeightOfView) {
                                if (lastHeight == 0) {
                                    lastHeight = params.height;
                                }
                                params.height = lastHeight + (int) tempDeltaY;
                                header.setLayoutParams(params);
                            }
                        }
                    }
                }
                break;
            default:
                break;

        }

        // Events not consumed above reach the swipe list's touch listener only for SHOP, OFFERS
        // and CINEMA lists; other types return false.
        if (MerchantTypeEnum.SHOP.equals(merchantTypeEnum) || MerchantTypeEnum.OFFERS.equals(merchantTypeEnum)
                || MerchantTypeEnum.CINEMA.equals(merchantTypeEnum)) {
            // Swipe handling only for shop, offers and cinema merchants
            return merchantList.touchListener.onTouch(v, motionEvent);
        }
        return false;
    }

    /**
     * List positions count the header rows, so the item index is position minus the header count;
     * with both headers, position 3 is item 1, and taps on a header give a negative index and are
     * ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long itemId) {
        if ((position - merchantList.getHeaderViewsCount()) >= 0) {
            Merchant merchantItem = ((MerchantListAdapter) merchantListAdapter).getItem(position - merchantList.getHeaderViewsCount());
            if (merchantItem != null) {
                // Starts from the fragment's own type; the merchant's own type id is looked up
                // next, and any exception from that lookup, such as a null type, keeps the
                // fragment's type.
                MerchantTypeEnum typeEnum = merchantTypeEnum;
                Intent intent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL.getActionString());
                MerchantType type = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(merchantItem.getType());
                try {
                    typeEnum = MerchantType.MerchantTypeEnum.fromName(type.getType());
                } catch (Exception e) {

                }
                if (typeEnum != null) {
                    // Cinema merchants open the cinema detail action; every other type opens the
                    // general merchant detail action.
                    switch (typeEnum) {
                        case CINEMA:
                            intent = new Intent(IntentEnum.ACTION_CINEMA_MERCHANT_DETAIL.getActionString());
                            break;
                        default:
                            intent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL.getActionString());
                            break;
                    }
                    intent.putExtra("merchantType", typeEnum);

                } else {
                    intent.putExtra("merchantType", MerchantTypeEnum.SHOP);
                }
                intent.putExtra("allowToAddBackStack", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", merchantItem.getId());
                intent.putExtra("merchantObject", merchantItem);
                ((FragmentChangeListener) getActivity()).changeFragment(intent);

            }

        }

    }

    /**
     * Sets isExpanded to true so the toggle flips it to false and resizes the header down to
     * minHeightOfView, starting from initalHeight.
     */
    private void collapsMap(int initalHeight) {
        isExpanded = true;
        toggelMapViewHeight(initalHeight);
    }

    /**
     * Sets isExpanded to false so the toggle flips it to true and resizes the header up to
     * maxHeightOfView, starting from initalHeight.
     */
    private void exppandMap(int initalHeight) {
        isExpanded = false;
        toggelMapViewHeight(initalHeight);
    }

    /**
     * Toggel map view height on the click of Map toggle button and also automatically expand/collaps map on list scroll
     */
    private void toggelMapViewHeight(int initalHeight) {
        // The button background is picked from the state before the flip, so an expanding map gets
        // the collapse drawable and a collapsing map the expand drawable.
        if (isExpanded) {
            mapExpandCollapse.setBackgroundResource(R.drawable.button_map_press_expand);
        } else {
            mapExpandCollapse.setBackgroundResource(R.drawable.button_map_press_collapse);
        }
        isExpanded = !isExpanded;
        if (isExpanded) {
            resizeView(header, maxHeightOfView, initalHeight);
        } else {
            resizeView(header, minHeightOfView, initalHeight);
        }
    }

    @Override
    public void onClick(View v) {
        // The toggle button resizes from a start height of 0; the location button repeats the
        // camera move of setUpMap and does nothing before the map is ready.
        if (v.getId() == R.id.btnExpandCollapse) {
            toggelMapViewHeight(0);
        } else if (v.getId() == R.id.btncurrentLocation) {
            if (null != mMap) {
                LatLng latLng = new LatLng(CoreUtils.getLocationService().getNL_LATITUDE(),
                        CoreUtils.getLocationService().getNL_LONGITUDE());
                mMap.getUiSettings().setZoomControlsEnabled(false);
                // Same camera move as in setUpMap.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL_TEN));
                updateCurrentLocation(false);
            }
        }

    }

    @Override
    public void newLocationChange(Location location) {
        // Passes false to updateCurrentLocation, the same value used by every other call.
        updateCurrentLocation(false);
    }

    @Override
    public void gpsStatusChanged() {
        // Shows or hides the warning row, and moves the status area, when GPS is switched on or
        // off.
        updateLocationRow();
    }

    /**
     * Pages only when the adapter holds more than 2 items, 5 or fewer of them lie beyond the last
     * visible row, more results are expected and no request is running. For example 20 items with
     * rows 12 to 15 visible leaves 4, so loading starts. The visible positions count header rows,
     * while the adapter count does not. A null adapter returns false.
     */
    protected boolean load(int firstVisibleItem, int visibleItemCount, int totalItemCount, Adapter adapter) {
        if (adapter == null || adapter.getCount() > 2) {
            if (adapter != null && (adapter.getCount() - (firstVisibleItem + visibleItemCount)) <= 5 && hasMoreItem && !loading) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registered by resumeView only for types other than TB. A marker click skips one reload and
     * clears its flag; during a drag every reload is skipped until onTouch clears isTouch on
     * finger up.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        // Skip the cluster reload when the camera moved because of a marker click or a list touch.
        if (markerClicked || isTouch) {
            markerClicked = false;

        } else {
            loadClusterMarker(position, merchantTypeIds);

        }
    }

    /**
     * Set Swipe Listener
     */
    private void setSwipeListener() {

        // onClosed fires after a row's swipe closes and flips that merchant's favourite state,
        // based on whether the row's favourite icon is visible; without a login, or without the
        // icon, it asks the user to log in. Positions include the header rows.
        merchantList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            /**
             * Called when the current list item closed.
             *
             * @param position The position of the item closed.
             * @param fromRight True if the item is closed from the right swipe, else false.
             * @param view The current item view.
             */
            @Override
            public void onClosed(int position, boolean fromRight, View view) {
                Object obj = merchantListAdapter.getItem(position - merchantList.getHeaderViewsCount());
                if (obj instanceof Merchant) {
                    favoriteView = (View) view.findViewById(R.id.fav_image);
                    if (favoriteView != null && MyOrder.getInstance().isValidLogin()) {
                        if (favoriteView.getVisibility() == View.VISIBLE) {
                            updateFavorite(null, ((Merchant) obj).getId(), FavouriteTypeEnum.MERCHANT, false);
                        } else {
                            updateFavorite(null, ((Merchant) obj).getId(), FavouriteTypeEnum.MERCHANT, true);
                        }
                    } else {
                        MOCustomAlertDialog.show(getActivity(), null, getString(R.string.needtobeloginfavorite), getString(R.string.login),
                                getString(R.string.cancel), loginListener, cancelListener);

                    }
                }
            }

            /**
             * Called when user opens/swipe the current item.
             *
             * @param position The position of the item to open.
             * @param action The current swipe action.
             * @param toRight True if the item is happening to right swipe, else false.
             */
            @Override
            public boolean canOpen(int position, int action, boolean toRight) {
                // A row may open only when it is a merchant whose type resolves and is neither TB
                // nor TA, and only toward adding when it is not a favourite (to the right) or
                // toward removing when it is (to the left).
                boolean result = false;
                if (merchantListAdapter.getCount() > 0 && position - 1 <= merchantListAdapter.getCount()) {
                    Object obj = merchantListAdapter.getItem(position - merchantList.getHeaderViewsCount());
                    if (obj instanceof Merchant) {
                        Merchant merchant = (Merchant) obj;
                        MerchantType type = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(merchant.getType());
                        if (type != null
                                && !MerchantType.MerchantTypeEnum.TB.equals(MerchantType.MerchantTypeEnum.fromName(type.getType()))
                                && !MerchantType.MerchantTypeEnum.TA.equals(MerchantType.MerchantTypeEnum.fromName(type.getType()))
                                ) {
                            boolean fav = ApiManager.getInstance().getFavouriteDAO().isMerchantFavorite(merchant.getId());
                            if ((toRight && !fav) || (!toRight && fav)) {
                                result = true;
                            }
                        }
                    }
                }
                return result;
            }
        });

    }

    /**
     * Opens the login screen through the host's FragmentChangeListener.
     */
    private DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(IntentEnum.ACTION_LOGIN.getActionString());
            ((FragmentChangeListener) getActivity()).changeFragment(intent);
        }
    };

    /**
     * Closes the login prompt without further action.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwards the map state that onCreateView passes back into MapView.onCreate.
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Shows the no results message.
     */
    public void displayMsg() {
        // Leaves the text color to the caller; getMerchants sets it to black after calling this.
        progressBar.setVisibility(View.GONE);
        rLayoutProgress.setVisibility(View.VISIBLE);
        txtvStatusCircle.setText(getString(R.string.noresults));
    }

    /**
     * Loads matching city suggestions for the search field.
     */
    public final class CityTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Each non-empty change sends one city request, but only when the location service has a
         * last location.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.length() > 0) {
                if (null != CoreUtils.getLocationService().getLastLocation(getActivity())) {
                    getCity(s);
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * Passes 0.0 coordinates and the typed text. Each response clears and refills arrayCity
         * and creates a new suggestion adapter over it, skipped when the fragment has no activity;
         * a null city list leaves the suggestions empty.
         */
        private void getCity(CharSequence searchText) {
            ApiManager.getInstance().getCatalogDAO()
                    .getCities(0.0, 0.0, null, searchText.toString(), new Listener<CitiesResponse>() {
                        @Override
                        public void onResponse(CitiesResponse cityListResponse) {

                            isCityAvailable = true;
                            if (arrayCity.size() > 0) {
                                arrayCity.clear();
                            }
                            if (cityListResponse != null) {

                                List<City> cityList = cityListResponse.getCities();

                                if (cityList != null) {
                                    for (City city : cityList) {
                                        arrayCity.add(city.getName());
                                    }
                                }

                                if (null != getActivity()) {
                                    arraySearchAdapter = new ArrayAdapter<String>(getActivity(), R.layout.search_city_list_item, arrayCity);
                                    autoComplete.setAdapter(arraySearchAdapter);
                                    arraySearchAdapter.notifyDataSetChanged();
                                }

                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            isCityAvailable = false;
                        }
                    }, getActivity());
        }
    }

    /**
     * Hide search view.
     */
    protected void hideSearchView() {
        // Hides the search field container.
        searchView.setVisibility(View.GONE);
    }

    /**
     * Hide header view map.
     */
    protected void hideMapView() {
        // Removing the map header lowers getHeaderViewsCount by one, which onItemClick and the
        // swipe listener already take into account.
        if (merchantList != null && header != null) {
            merchantList.removeHeaderView(header);
        }
    }

    /**
     * Update : Favorite list
     *
     * @param productId
     *            product id
     * @param merchantId
     *            merchant id
     * @param type
     *            favourite type
     * @param isFavorite
     *            favorite flag
     */
    private void updateFavorite(String productId, String merchantId, FavouriteTypeEnum type, final boolean isFavorite) {
        // isFavorite true adds the merchant and false removes it; the loading view stays up
        // through the favourite list reload in getFavoriteList and only ends there or on an error.
        showLoadingView(true);
        ApiManager.getInstance().getFavouriteDAO()
                .updateFavorite(productId, type, merchantId, isFavorite, new Listener<FavouriteResponse>() {

                    @Override
                    public void onResponse(FavouriteResponse response) {

                        // update favorite list
                        getFavoriteList(isFavorite);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadingView(false);
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), NotificationType.ERROR);
                    }
                }, getActivity());

    }

    /**
     * Get Favorite list
     *
     * @param isFavorite
     *            favorite flag
     */
    private void getFavoriteList(final boolean isFavorite) {
        // On success, slides favoriteView in after an add or out after a removal, then ends the
        // loading view; an error ends it and shows the message.
        ApiManager.getInstance().getFavouriteDAO().getFavoriteList(new Listener<FavouriteResponse>() {

            @Override
            public void onResponse(FavouriteResponse response) {

                if (isFavorite) {
                    AnimationUtils.translateViewFromLeftTop(favoriteView);
                } else {
                    AnimationUtils.translateViewToLeftTop(favoriteView);
                }
                showLoadingView(false);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadingView(false);
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), NotificationType.ERROR);
            }
        }, getActivity());

    }
}
