/*
 * Hosts a Google MapView that sits above other content and can be dragged or toggled between a
 * collapsed and an expanded size. onCreateView checks Play Services once, and only on success
 * creates the MapView and sets up the map; the lifecycle forwards then skip the map whenever
 * mMapView is null. Vertical drags in onTouch shift the map's top and bottom margins live. On
 * release, a long downward drag expands the map and any other drag collapses it, both through
 * toggleMapViewHeight. minHeightOfView and maxHeightOfView are shared by the drag limit, the
 * toggle targets and calculateMaxMapHeight, and subclasses get onScroll and onScrollFinish
 * callbacks and read ignoreClick through shouldIgnoreClick.
 */
package com.mividex.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.BaseFragment;

public abstract class BaseMapFragment extends BaseFragment implements GoogleMap.OnMyLocationButtonClickListener, View.OnTouchListener, View.OnClickListener {

    public static final String TAG = BaseMapFragment.class.getSimpleName();
    public static final int ZOOM_LEVEL_TEN = 10;
    /**
     * Request code given to the Play Services error dialog that onResume shows when the map could
     * not be created.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 3333;

    private MapView mMapView;
    private ViewGroup inflatedView;

    private ImageView mapImage;
    private Button mapExpandCollapse;
    /**
     * Pixel sizes; the minimum starts from R.dimen.map_min_height and the maximum from two thirds
     * of the screen height, and both can be replaced later through the setters below.
     */
    protected int minHeightOfView, maxHeightOfView;
    /**
     * Set true when a gesture ended as a drag and cleared on each ACTION_DOWN, so a subclass's
     * onClick can skip the click that a drag would otherwise trigger.
     */
    protected boolean ignoreClick = false;
    /**
     * Result of the Play Services check in onCreateView; onResume and onLowMemory rely on it.
     */
    private int status = ConnectionResult.SUCCESS;

    private float lastTopMargin;
    private float deltaY, deltaYAbs;
    private float downY, downYCurrent, downYLast;
    private VelocityTracker velocityTracker;

    private boolean isTouch = false;
    /**
     * Flipped by toggleMapViewHeight after every resize; collapseMap and exppandMap preset it to
     * the opposite of the size they want.
     */
    private boolean isExpanded = false;

    /**
     * This callback fires for each move event while the map is being dragged
     */
    public abstract void onScroll(View v);

    /**
     * This callback fires when layout settle down after scroll
     */
    public abstract void onScrollFinish(View v);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        inflatedView = (ViewGroup) inflater.inflate(R.layout.home_fragment,
                container, false);

        MapsInitializer.initialize(getActivity().getApplicationContext());

        // Cleared so that setUpMapIfNeeded fetches and configures the map for this freshly
        // inflated view.
        mMap = null;

        minHeightOfView = this.getResources().getDimensionPixelSize(R.dimen.map_min_height);

        mapExpandCollapse = (Button) inflatedView.findViewById(R.id.btnExpandCollapse);

        Button currentLocation = (Button) inflatedView.findViewById(R.id.btncurrentLocation);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        maxHeightOfView = dm.heightPixels;

        // The division is done on ints before widening, e.g. heightPixels 1920 gives offset 640
        // and maxHeightOfView 1280.
        float offset = dm.heightPixels / 3;
        maxHeightOfView = maxHeightOfView - (int) offset;

        mapExpandCollapse.setOnClickListener(this);

        currentLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mMap != null) {
                    updateCurrentLocation(false);

                    LatLng latLng = new LatLng(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE());
                    mMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(latLng, ZOOM_LEVEL_TEN));
                }
            }
        });
        //Get the initial status of googleplay services internal client
        status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(MyOrderApplication.getAppContext());

        // On any other status mMapView stays null, so the lifecycle forwards skip the map and
        // onResume shows the error dialog instead.
        if (status == ConnectionResult.SUCCESS) {
            mMapView = (MapView) inflatedView.findViewById(R.id.map);
            mMapView.onCreate(savedInstanceState);
            // Gets to GoogleMap from the MapView and does initialization stuff
            setUpMapIfNeeded();
        }
        mapImage = (ImageView) inflatedView.findViewById(R.id.map_image);
        return inflatedView;
    }

    /**
     * Chooses the target from isExpanded and passes resizeView a start value of twice the current
     * top margin. When isExpanded is true the target is -(max - min), e.g. max 1280 and min 200
     * give -1080; when it is false the target is 0. isExpanded is flipped afterwards.
     */
    public void toggleMapViewHeight() {
        if (mMapView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMapView
                    .getLayoutParams();

            if (isExpanded) {
                mapExpandCollapse.setBackgroundResource(R.drawable.button_map_press_expand);
                int endHeight = -(maxHeightOfView - minHeightOfView);
                int startHeight = params.topMargin * 2;
                resizeView(mMapView, endHeight, startHeight);
            } else {
                mapExpandCollapse.setBackgroundResource(R.drawable.button_map_press_collapse);
                int startHeight = params.topMargin * 2;
                resizeView(mMapView, 0, startHeight);
            }
            isExpanded = !isExpanded;
        }

    }

    /**
     * Method associated with map swipe interaction
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Turns a vertical drag into a live margin change and, on release, into an expand or
        // collapse. A gesture that travels 20 pixels or less counts as a tap instead.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Motion Interrupted
                ignoreClick = false;
                // These are used to store the y coordinates
                downY = motionEvent.getRawY();
                downYCurrent = downY;
                downYLast = downYCurrent;

                // A fresh tracker is obtained per gesture and recycled on ACTION_CANCEL or
                // ACTION_UP.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(motionEvent);

                // gets the current top margin of map
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMapView
                        .getLayoutParams();
                lastTopMargin = params.topMargin;

                deltaY = 0;
                deltaYAbs = 0;

                isTouch = false;

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                onScroll(v);

                // deltaY is the net offset from the down point, while deltaYAbs sums every step's
                // travel, so shaking back and forth still counts as a drag.
                deltaY = motionEvent.getRawY() - downY;
                downYCurrent = motionEvent.getRawY();
                deltaYAbs = deltaYAbs + Math.abs(downYCurrent - downYLast);
                downYLast = downYCurrent;

                if (deltaYAbs > 20) {
                    isTouch = true;
                }

                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);

                // Each motion event is converted to a scroll/expand map
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMapView
                        .getLayoutParams();
                // This factor controls the sensitivity of swipe
                float y = lastTopMargin + (deltaY / 2);
                // Boundary condition... that scrolling will not top up the map
                // beyond a limit
                if (y < -((maxHeightOfView - minHeightOfView) / 2)) {
                    // Moves above the upper limit leave the margins unchanged; with max 1280 and
                    // min 200 the limit is -540.
                    break;
                }
                // Only half the finger travel is applied, e.g. a starting top margin of -200
                // dragged 100 pixels down gives -150, and both margins get the same value.
                params.topMargin = (int) y;
                params.bottomMargin = (int) y;
                mMapView.requestLayout();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                isTouch = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                // A gesture with 20 pixels or less of travel is forwarded as a click and consumed
                // here.
                if (!isTouch) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                    v.performClick();
                    return true;
                }

                // Lets subclasses detect through shouldIgnoreClick that this gesture was a drag.
                ignoreClick = true;

                int maxScrollToOpen = 300;

                // Only a net downward drag of more than 300 pixels expands, e.g. 350 down expands,
                // while 200 down or any upward drag collapses.
                if (deltaY > maxScrollToOpen) {
                    exppandMap();
                } else {
                    collapseMap();
                }

                onScrollFinish(v);
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                velocityTracker.recycle();
                velocityTracker = null;

                isTouch = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Obtains the map from the map view and sets it up, if this
     * has not been done yet.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // The map may not be available yet; onResume retries while mMap is still null.
            mMap = mMapView.getMap();
            if (mMap != null) {
                mMap.setOnMyLocationButtonClickListener(this);

                setUpMap();
            }
        }
    }

    public void setUpMap() {
        if (mMapView != null) {

            // Zoom buttons are hidden.
            mMap.getUiSettings().setZoomControlsEnabled(false);

            updateCurrentLocation(false);

            // Refreshes the location, then jumps without animation to the location service's
            // coordinates at zoom 10.
            LatLng latLng = new LatLng(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL_TEN));

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // if marker source is clicked
                    markerClicked = true;

                    // A marker without a title zooms in to level 20 on it, while a titled marker
                    // only pans and keeps the current zoom.
                    if (marker.getTitle() == null) {
                        mMap.animateCamera(CameraUpdateFactory
                                .newLatLngZoom(marker.getPosition(), 20));
                    } else {
                        mMap.animateCamera(CameraUpdateFactory
                                .newLatLng(marker.getPosition()));
                    }

                    // Returning false lets the map also run its default marker handling after this
                    // camera move.
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Map work and the error dialog happen only while the fragment is marked visible to the
        // user.
        if (getUserVisibleHint()) {
            if (mMapView != null) {

                // The placeholder image is hidden once a live map view exists.
                mapImage.setVisibility(View.GONE);

                mMapView.onResume();
                if (mMap == null) {
                    mMap = mMapView.getMap();
                    if (mMap != null) {
                        mMap.setOnMyLocationButtonClickListener(this);
                        setUpMap();
                    }
                }
            } else {
                // mMapView is null only when the Play Services check failed, so the dialog offers
                // the user a way to resolve that status.
                GooglePlayServicesUtil.getErrorDialog(status, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        // The map view is paused before the fragment's own pause.
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The map view is told about low memory only when Play Services was available at creation.
        if (status == ConnectionResult.SUCCESS) {
            if (mMapView != null) {
                mMapView.onLowMemory();
            }
        }
    }

    /**
     * Setting the Minimum height of the map
     *
     * @param minHeight
     */
    protected void setMinMapHeight(int minHeight) {
        int mapMinHeight = this.getResources().getDimensionPixelSize(R.dimen.map_min_height);
        // Values below the dimension are raised to it, e.g. 100 with a dimension of 150 becomes
        // 150.
        this.minHeightOfView = minHeight < mapMinHeight ? mapMinHeight : minHeight;
    }

    public void setMaxMapHeight(int maxHeight) {
        // The new maximum is the usable screen height minus the given height, after which the map
        // is expanded to it.
        maxHeightOfView = getScreenHeight() - maxHeight;
        exppandMap();
    }

    public int getMaxMapHeight() {
        return maxHeightOfView;
    }

    public void setMinMapHeight() {
        collapseMap();
    }

    public int getMinMapHeight() {
        return minHeightOfView;
    }

    public void setMaxMapHeight() {
        exppandMap();
    }

    /**
     * Set category height
     *
     * @param screenHeightCategories
     */
    public void setCategoryHeight(int screenHeightCategories) {
        // Unlike setMaxMapHeight, this only stores the new maximum and does not resize the map.
        maxHeightOfView = getScreenHeight() - screenHeightCategories;
    }

    /**
     * The following method brings the map view back to its minimum size
     */
    private void collapseMap() {
        // Presetting true makes the toggle take its collapse branch, after which isExpanded ends
        // up false.
        isExpanded = true;
        toggleMapViewHeight();
    }

    /**
     * The following method expands the map view to its maximum size
     */
    private void exppandMap() {
        // Presetting false makes the toggle take its expand branch, after which isExpanded ends up
        // true.
        isExpanded = false;
        toggleMapViewHeight();
    }

    /**
     * The following method calculate the maximum height the map can expand to,
     * based on the height of the categories and the sub-categories that are
     * displayed
     *
     * @param height
     */
    public void calculateMaxMapHeight(int height) {
        maxHeightOfView = getScreenHeight() - height;

        // While a drag is in progress the layout is left alone, so the finger keeps control of the
        // margins; the new maximum still applies to later moves.
        if (!isTouch) {
            if (mMapView != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMapView
                        .getLayoutParams();
                int y = 0;
                if (isExpanded) {
                    y = 0;
                } else {
                    // Collapsed margins are half the spare height, e.g. max 1280 and min 200 give
                    // -540 for both margins.
                    y = -((maxHeightOfView - minHeightOfView) / 2);
                }
                params.height = maxHeightOfView;
                params.topMargin = y;
                params.bottomMargin = y;
                mMapView.requestLayout();
            }
        }
    }

    public int getScreenHeight() {
        int screenHeight = 0;
        // Without an activity there is no display to measure, so the current maximum map height is
        // returned instead.
        if (getActivity() == null) {
            screenHeight = maxHeightOfView;
        } else {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            screenHeight = outMetrics.heightPixels;
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                // Subtracts the action bar height when the theme defines one.
                screenHeight -= TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }

            // Subtracts the platform's status bar height when that system dimension exists.
            int resourceId = getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                screenHeight -= getResources().getDimensionPixelSize(resourceId);
            }
        }
        return screenHeight;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        setUpMap();
        return true;
    }

    /**
     * The following method returns whether the map is expanded
     *
     * @return
     */
    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * The following method sets the the map to be as expanded
     *
     * @param isExpanded
     */
    public void setExpanded(boolean isExpanded) {
        // Changes only the flag, without resizing; the next toggle acts on the new value.
        this.isExpanded = isExpanded;
    }

    /**
     * The following method checks for whether further processes within the
     * onClick method should be performes based on the ignoreClick flag
     *
     * @param updateFlag
     * @return
     */
    protected boolean shouldIgnoreClick(boolean updateFlag) {
        // Returns the drag flag and, when updateFlag is true, clears it so that only one click is
        // skipped.
        boolean ignore = ignoreClick;
        if (updateFlag) {
            ignoreClick = false;
        }
        return ignore;
    }

}
