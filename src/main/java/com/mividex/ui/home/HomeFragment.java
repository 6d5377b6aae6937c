/*
 * Builds the home screen: a map supplied by BaseMapFragment sits above three collapsible sections
 * (a merchant-type grid, a swipe list of favourite merchants and products, and a stories list of
 * active tickets and recent receipts), with an email-verification banner above them. toggleView
 * and setViewVisibility open and close sections by reading and animating layout heights. One-shot
 * global-layout listeners measure those heights and feed them back into the map height
 * calculations. Data comes from ApiManager DAOs and MyOrder through Volley listeners when a user
 * is logged in and is cleared otherwise; it is reloaded on resume and on state events received
 * between onStart and onStop. Navigation goes through the host activity, which is cast to
 * FragmentChangeListener or OnFragmentStateChangeListener, so the host must implement both.
 */
package com.mividex.ui.home;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.collection.view.grid.PagedDragDropGrid;
import com.mividex.core.IntentEnum;
import com.mividex.core.Location.LocationService;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Favourite;
import com.mividex.core.api.model.Favourite.FavouriteTypeEnum;
import com.mividex.core.api.model.FavouriteResponse;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.MerchantType.MerchantTypeEnum;
import com.mividex.core.api.model.MerchantTypeResponse;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.Ticket;
import com.mividex.core.api.utils.Log;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.image.ImageEditActivity;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.utils.CoreUtils;
import nl.mividex.lib.permission.PermissionUtil;
import com.mividex.core.widget.swipe.listview.BaseSwipeListViewListener;
import com.mividex.core.widget.swipe.listview.SwipeListView;
import com.mividex.horica.merchant.list.MerchantListAdapter;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.loyaltycard.utils.LCCUtils;
import com.mividex.mooverlay.HomeOverlayFragment;
import com.mividex.ui.BaseMapFragment;
import com.mividex.ui.common.SeparatedListAdapter;
import com.mividex.ui.common.SeparatedListHeader;
import com.mividex.ui.utils.AppConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.model.MOHistory;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.ui.v2.register.MORegisterVerificationActivity;
import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * Registers itself, passing this, for location updates, view clicks, app state events, dialog
 * buttons and map camera changes, so every callback below runs on this one fragment instance.
 */
public class HomeFragment extends BaseMapFragment implements LocationService.OnUpdateLocationChange,
        View.OnClickListener, MyOrderStateChangeListener, DialogInterface.OnClickListener,
        GoogleMap.OnCameraChangeListener {
    private SwipeListView favSwipeList;
    private TicketListAdapter ticketListAdapter;

    /**
     * Last measured pixel heights of the three section containers, written by calculateHeight's
     * layout listeners. Their sum plus messageLayoutHeight is the figure passed to
     * calculateMaxMapHeight and setMaxMapHeight. All start at 0, so before the first layout pass
     * that sum is 0.
     */
    private int categoryHeight, storiesHeight, favHeight;
    private ListView listStories;
    private MerchantTypeAdapter merchantTypeAdapter;
    private PagedDragDropGrid merchantTypeGrid;
    private RelativeLayout layoutCategories, layoutFav, layoutStories,
            relativeNoFav;
    private MerchantListAdapter favoriteMerchantAdapter;
    private FavouriteProductAdapter favoriteProductAdapter;
    /**
     * Favourites adapter that joins a merchants section and a products section, so a swipe-list
     * position must be resolved through its getItem before the row's type is known.
     */
    private SeparatedListAdapter separatedListAdapter;
    /**
     * Stories adapter with an active-tickets section followed by a last-receipts section.
     */
    private SeparatedListAdapter seprateStoryListAdapter;
    private FavouriteResponse response;
    /**
     * Whether the favourites area is open. toggleView recomputes it from relativeNoFav when both
     * favourite adapters are empty and from favSwipeList otherwise. updateFavoriteList reads it
     * before showing the empty placeholder. onScroll declares a local with the same name that
     * hides this field.
     */
    boolean favVisible = false;
    private View view;
    /**
     * Pixel height of the verification banner, forced to 0 while the banner is GONE so a hidden
     * banner adds nothing to the map height sums.
     */
    private int messageLayoutHeight;
    private TextView verificationText;
    private View verificationView;
    private UserStoryAdapter userStoryAdapter;
    /**
     * Latest server data for the grid, receipts, favourites and tickets. typeList must be non-null
     * before a grid tile is clicked, because the default branch of onClick iterates over it.
     */
    private List<MerchantType> typeList;
    private List<MOHistory> orderHistory;
    private List<Merchant> merchantList;
    private List<Product> productList;
    private List<Ticket> ticketList;
    /**
     * Items remembered just before an asynchronous call whose callback reads them.
     * selectedMerchantType is read by the dialog button, and selectedMerchnat and selectedProduct
     * by getFavoriteList and dialogListener, so a callback always acts on the item touched last.
     */
    private MerchantType selectedMerchantType;
    private Merchant selectedMerchnat;
    private Product selectedProduct;
    /**
     * Section requested through the homeSectionId argument; null means the category grid.
     * refreshMerchantData clears it when it names any other section.
     */
    private HomeSectionsEnum initialSelectedEnum;
    /**
     * Pending request to show favourites. showFavorite sets it, and onCreateView sets it for any
     * requested initial section. updateFavoriteList consumes it, and the banner layout listener
     * reads it to decide which section to re-open.
     */
    private boolean isToShowFavorite = false;
    /**
     * Read only in updateNotificaitonView; while it is false, every call there marks the section
     * layout for a re-apply.
     */
    private boolean updatedNotificationView = false;
    /**
     * Remembers a suggestions overlay request made while canShowOverlay returned false, so
     * onResume can try again.
     */
    private boolean wantsToShowSuggestionOverlay = false;
    /**
     * Set when the banner's visibility changes; the banner layout listener then re-applies the
     * section layout without animation and resets this flag.
     */
    boolean shouldRefreshView = false;
    /**
     * Destination built by the default branch of onClick. It is kept so the message dialog's
     * positive button can launch it after the user confirms. onClick resets it to null on every
     * accepted click.
     */
    private Intent merchantIntent = null;
    /**
     * View that the bounce animations move after the suggestions overlay is dismissed.
     */
    private View suggestionsBtn;
    private View loyaltyCardView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Play services availability is checked with the application context. On SUCCESS only the
        // screen view is logged through GAHelper; any other status shows the library's error
        // dialog, using PLAY_SERVICES_RESOLUTION_REQUEST as its request code.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MyOrderApplication.getAppContext());
        if (status == ConnectionResult.SUCCESS) {
            // Successful result from Google Play services
            GAHelper.logScreen(AnalyticsScreenName.LOCATIONS.getName(), getActivity());
        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST);
            dialog.show();
        }
        // Reads the dimension in pixels into the inherited field maxCameraPositionChange.
        maxCameraPositionChange = getResources().getDimension(R.dimen.camera_position_change_map);
        if (getArguments() != null) {
            // A missing key yields -1. Any exception from HomeSectionsEnum.fromId is only logged,
            // which leaves initialSelectedEnum null so onCreateView opens the category grid.
            int sectionId = getArguments().getInt("homeSectionId", -1);
            try {
                initialSelectedEnum = HomeSectionsEnum.fromId(sectionId);
            } catch (Exception e) {
                Log.e(HomeFragment.class.getName(),e.getMessage());
            }
        }
    }

    /**
     * Shows the suggestions overlay at most once. The user preference showSuggestions (default
     * true) must be set, and MOSettingManager.showSuggestionsScreen() must still return true; that
     * setting is then switched off before the overlay is added, so later calls skip it.
     */
    public void showSuggestionsScreen() {
        if (!canShowOverlay()) {
            // Permission or the plot notification is still missing, so the request is only
            // remembered here, and onResume calls this method again.
            wantsToShowSuggestionOverlay = true;
        } else {
            wantsToShowSuggestionOverlay = false;
            SharedPreferences setting = MOSettingManager
                    .getInstance(getContext())
                    .getUserSharedPreference();
            if (setting.getBoolean("showSuggestions", true)) {
                // Posting through merchantTypeGrid with a 500 ms delay runs the check on the UI
                // thread later. The activity is checked again inside the runnable because it may
                // have finished by then. merchantTypeGrid must already exist, so this method can
                // only run after onCreateView.
                merchantTypeGrid.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (MOSettingManager.getInstance(getActivity())
                                    .showSuggestionsScreen()) {
                                MOSettingManager.getInstance(getActivity())
                                        .setShowSuggestionsScreen(false);
                                HomeOverlayFragment newFragment = new HomeOverlayFragment();
                                newFragment.setListener(new HomeOverlayFragment.OverlayDismissListener() {
                                    @Override
                                    public void overlayDismissed() {
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Starts 500 ms after dismissal: the button moves
                                                // down 50 pixels and bounces back over 500 ms. The
                                                // overlay opened from the button in onClick uses
                                                // -50, so there the button rises instead.
                                                ObjectAnimator animator = ObjectAnimator.ofFloat(suggestionsBtn, "translationY", 0, 50, 0);
                                                // set bounce animation
                                                animator.setInterpolator(new BounceInterpolator());
                                                animator.setDuration(500);
                                                animator.start(); // this is to start the
                                                // animation
                                            }
                                        }, 500);

                                    }
                                });
                                // commitAllowingStateLoss lets the add proceed even after the
                                // activity has saved its state; in that case the overlay is not
                                // restored with the saved state.
                                getChildFragmentManager()
                                        .beginTransaction()
                                        .add(newFragment, "dialog")
                                        .commitAllowingStateLoss();
                            }

                        }

                    }
                }, 500);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are added here and removed in onStop, so location and state callbacks reach
        // this fragment only while it is started. The two calls must stay paired, or the
        // singletons keep a reference to a stopped fragment.
        CoreUtils.getLocationService().addOnUpdateLocationChangeListener(this);
        MyOrderStateChangeManager.getInstance().registerListener(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        CoreUtils.getLocationService()
                .removeOnUpdateLocationChangeListener(this);
        MyOrderStateChangeManager.getInstance().unRegisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner, favourites, tickets, title and map work run only while getUserVisibleHint()
        // is true.
        if (getUserVisibleHint()) {
            updateNotificaitonView();
            updateFavoriteList();
            updateActiveTicket();
            setTitle("");
            if (mMap != null) {
                // The camera listener is attached again on each resume. Cluster markers reload
                // only when positionChanged returns true for the current camera position.
                setMapCameraChangeListener(this);
                if (positionChanged(mMap.getCameraPosition())) {
                    updateClusterMarker();
                }
            }
        }
        // Runs on every resume, whatever the visibility hint.
        updateActiveTicket();
        // Retries an overlay request that canShowOverlay blocked earlier.
        if (wantsToShowSuggestionOverlay) {
            showSuggestionsScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        // A one-shot listener sets the minimum map height once the root view has been measured.
        // heightOfList reserves 280 dp of section content plus two tab heights. For example, if
        // dpToPixels(280) gives 840 and tab_height is 144 px, heightOfList is 1128, so a 1920 px
        // root leaves 792 px for the map.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first pass, using the deprecated
                        // removal method up to JELLY_BEAN and the newer one after that.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                            view.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } else {
                            view.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                        int heightOfList = ImageEditActivity.dpToPixels(280) + getResources()
                                .getDimensionPixelSize(R.dimen.tab_height) * 2;
                        int mapHeight = view.getMeasuredHeight() - heightOfList;
                        setMinMapHeight(mapHeight);
                    }
                });
        layoutStories = (RelativeLayout) view.findViewById(R.id.layout_stories);
        layoutCategories = (RelativeLayout) view.findViewById(R.id.layout_categories);
        verificationView = view.findViewById(R.id.verification_link_layout);
        verificationText = (TextView) view.findViewById(R.id.verification_text);
        verificationView.setOnClickListener(this);
        layoutFav = (RelativeLayout) view.findViewById(R.id.layout_favourites);
        favSwipeList = (SwipeListView) view.findViewById(R.id.list_fav);
        listStories = (ListView) view.findViewById(R.id.list_stories);
        relativeNoFav = (RelativeLayout) view.findViewById(R.id.relativeNoFav);
        suggestionsBtn = view.findViewById(R.id.suggestionsBtn);

        layoutStories.setVisibility(View.GONE);
        // The favourite merchants adapter receives the location service's coordinates when it is
        // created; newLocationChange hands it new ones later.
        favoriteMerchantAdapter = new MerchantListAdapter(getActivity(),
                R.layout.merchant_list_item, CoreUtils.getLocationService()
                .getNL_LATITUDE(), CoreUtils
                .getLocationService().getNL_LONGITUDE());
        favoriteProductAdapter = new FavouriteProductAdapter(getActivity(),
                addProductClickListener);
        // Merchants come first, then products, in one list. Rows that are neither Product nor
        // Merchant fall through the instanceof checks in the swipe callbacks and are ignored.
        separatedListAdapter = new SeparatedListAdapter(getActivity());
        separatedListAdapter.addSection(new SeparatedListHeader(getString(R.string.merchants)), favoriteMerchantAdapter);
        separatedListAdapter.addSection(new SeparatedListHeader(getString(R.string.products)),
                favoriteProductAdapter);
        favSwipeList.setAdapter(separatedListAdapter);
        favSwipeList.useScrollable = false;
        favSwipeList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClosed(int position, boolean fromRight, View view) {
                if (separatedListAdapter != null) {
                    Object obj = separatedListAdapter.getItem(position);
                    if (obj instanceof Product) {
                        selectedProduct = (Product) obj;
                        if (fromRight) {
                            BasketUtils.validateProductUpdateBasket(
                                    selectedProduct, dialogListener, null,
                                    HomeFragment.this, responseListener,
                                    errorListener, getActivity(), null);
                        } else {
                            List<OrderItem> orderItems = ApiManager.getInstance().getBasketDAO().getOrderItemByProductId(selectedProduct.getId(), selectedProduct.getMerchantId());
                            if (orderItems.size() > 0) {
                                showLoadingView(true);
                                // Decrements the first matching order item by one.
                                // responseListener then stores the new order and redraws both
                                // lists.
                                ApiManager.getInstance().getBasketDAO().updateQuantity(orderItems.get(0), orderItems.get(0).getQuantity() - 1,
                                        responseListener,
                                        errorListener,
                                        getActivity());
                            } else {
                                updateFavorite(selectedProduct.getId(), selectedProduct.getMerchantId(), Favourite.FavouriteTypeEnum.PRODUCT, false);
                            }
                        }

                    } else if (obj instanceof Merchant) {
                        selectedMerchnat = (Merchant) obj;
                        updateFavorite(null, selectedMerchnat.getId(), Favourite.FavouriteTypeEnum.MERCHANT, false);
                    }

                }
            }

            @Override
            public void onClickFrontView(int position) {
                Object mObjectSelect = separatedListAdapter
                        .getItem(position);
                if (mObjectSelect instanceof Merchant) {
                    Merchant merchant = (Merchant) mObjectSelect;
                    Intent intent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL.getActionString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", merchant.getId());
                    intent.putExtra("allowToAddBackStack", true);
                    ((FragmentChangeListener) getActivity()).changeFragment(intent);
                } else if (mObjectSelect instanceof Product) {
                    selectedProduct = (Product) mObjectSelect;
                    BasketUtils.showProductDetails(selectedProduct, ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(Integer.valueOf(selectedProduct.getMerchantId())), getActivity(), selectedProduct.getMerchantId());
                }
            }

            @Override
            public boolean canOpen(int position, int action, boolean toRight) {
                Object obj = separatedListAdapter.getItem(position);
                if(obj instanceof Merchant && toRight){
                    return false;
                }
                return true;
            }
        });


        // The grid starts with an empty adapter so it can be laid out before merchant types
        // arrive; refreshMerchantData replaces that adapter.
        merchantTypeGrid = (PagedDragDropGrid) view
                .findViewById(R.id.merchantTypeGridView);
        merchantTypeGrid.setAdapter(new MerchantTypeAdapter(getActivity(),
                new ArrayList<MerchantType>()));
        merchantTypeGrid.setClickListener(this);
        // The containers get both touch and click listeners. No onTouch method is declared here,
        // so touch handling comes from BaseMapFragment.
        layoutStories.setOnTouchListener(this);
        layoutCategories.setOnTouchListener(this);
        layoutFav.setOnTouchListener(this);
        layoutStories.setOnClickListener(this);
        layoutCategories.setOnClickListener(this);
        layoutFav.setOnClickListener(this);
        suggestionsBtn.setOnClickListener(this);
        userStoryAdapter = new UserStoryAdapter(getActivity());
        ticketListAdapter = new TicketListAdapter(getActivity());

        // The loyalty card prompt is added as a list header only while LCCUtils reports the card
        // status as false. Closing it sets the status to true, so later screens don't add it
        // again. While it is present, listStories positions are one higher than adapter positions.
        if (!LCCUtils.getLoyaltyCardStatus()) {
            loyaltyCardView = ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.home_loyaltycard_view, null, false);
            listStories.addHeaderView(loyaltyCardView);
            loyaltyCardView.findViewById(R.id.add_loyaltycard).setOnClickListener(this);
            loyaltyCardView.findViewById(R.id.close_loyaltyview).setOnClickListener(this);
        }

        seprateStoryListAdapter = new SeparatedListAdapter(getActivity());
        seprateStoryListAdapter.addSection(
                new SeparatedListHeader(getString(R.string.activetickets)),
                ticketListAdapter);
        seprateStoryListAdapter.addSection(
                new SeparatedListHeader(getString(R.string.lastreceipts)),
                userStoryAdapter);
        listStories.setAdapter(seprateStoryListAdapter);
        listStories.setOnItemClickListener(userStoryItemListener);

        // A requested section opens with duration 0. isToShowFavorite is set for any requested
        // section, not only FAVOURITES.
        if (initialSelectedEnum != null) {
            toggleView(initialSelectedEnum, 0);
            isToShowFavorite = true;
        } else {
            toggleView(HomeSectionsEnum.CATEGORY, 0);
        }

        return view;
    }

    /**
     * A receipt opens the purchase history detail through the host's
     * OnFragmentStateChangeListener, with the MOHistory serialized under its simple class name. A
     * ticket opens the ticket screen through FragmentChangeListener. A null item, or any other
     * type, is ignored.
     */
    private OnItemClickListener userStoryItemListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Object mObjectSelect = null;
            // the loyalty card header shifts the adapter positions by one
            if (listStories.getHeaderViewsCount() > 0) {
                mObjectSelect = seprateStoryListAdapter.getItem(position - 1);
            } else {
                mObjectSelect = seprateStoryListAdapter.getItem(position);
            }
            if (mObjectSelect != null) {
                if (mObjectSelect instanceof MOHistory) {
                    MOHistory orderHistory = (MOHistory) mObjectSelect;
                    Bundle arg = new Bundle();
                    arg.putSerializable(MOHistory.class.getSimpleName(),
                            orderHistory);
                    ((OnFragmentStateChangeListener) getActivity()).onStateChange(
                            MyOrderStateEnum.PURCHASE_HISTORY_DETAILS, true, arg);
                } else if (mObjectSelect instanceof Ticket) {
                    Ticket ticketObject = (Ticket) mObjectSelect;
                    Intent i = new Intent(IntentEnum.ACTION_TICKET_DETAIL.getActionString());
                    i.putExtra("allowToAddBackStack", true);
                    i.putExtra("ticketDeatails", ticketObject);
                    ((FragmentChangeListener) getActivity()).changeFragment(i);
                }

            }
        }
    };

    /**
     * Removes a layout listener with the method the running API level offers:
     * removeGlobalOnLayoutListener below JELLY_BEAN, removeOnGlobalLayoutListener from JELLY_BEAN
     * on.
     */
    public void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }


    /**
     * Adds one-shot layout listeners to the three section containers. On the next layout pass each
     * one stores its container's height, passes the current sum of all four heights to
     * calculateMaxMapHeight, and removes itself. They fire independently, so an early call may
     * still use older heights for the other sections. Each call to this method adds a fresh set.
     */
    private void calculateHeight() {
        ViewTreeObserver viewStoriesObserver = layoutStories
                .getViewTreeObserver();
        viewStoriesObserver
                .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        storiesHeight = layoutStories.getHeight();
                        calculateMaxMapHeight(favHeight + categoryHeight
                                + storiesHeight + messageLayoutHeight);
                        removeOnGlobalLayoutListener(layoutStories, this);
                    }
                });
        ViewTreeObserver viewFavoriteObserver = layoutFav.getViewTreeObserver();
        viewFavoriteObserver
                .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        favHeight = layoutFav.getHeight();
                        calculateMaxMapHeight(favHeight + categoryHeight
                                + storiesHeight + messageLayoutHeight);
                        removeOnGlobalLayoutListener(layoutFav, this);
                    }
                });
        ViewTreeObserver viewCategoriesObserver = layoutCategories
                .getViewTreeObserver();
        viewCategoriesObserver
                .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        categoryHeight = layoutCategories.getHeight();
                        calculateMaxMapHeight(favHeight + categoryHeight
                                + storiesHeight + messageLayoutHeight);
                        removeOnGlobalLayoutListener(layoutCategories, this);
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Merchant types are fetched only if none are held yet, using the location service's
        // coordinates. On success the list replaces typeList and the grid is rebuilt. A null
        // response only hides the loading view, and an error shows its message.
        if (typeList == null || typeList.size() == 0) {
            showLoadingView(true);
            ApiManager
                    .getInstance()
                    .getMerchantDAO()
                    .getMerchantTypes(
                            CoreUtils.getLocationService().getNL_LATITUDE(),
                            CoreUtils.getLocationService().getNL_LONGITUDE(),
                            new Listener<MerchantTypeResponse>() {
                                @Override
                                public void onResponse(
                                        MerchantTypeResponse response) {
                                    showLoadingView(false);
                                    if (response != null) {
                                        typeList = response.getMerchantTypes();
                                        refreshMerchantData();
                                    }
                                }
                            }, new ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    showLoadingView(false);
                                    if (error != null) {
                                        MyOrderStateChangeManager.getInstance()
                                                .showCustomMessage(
                                                        error.getMessage(),
                                                        MONotification.NotificationType.ERROR);
                                    }
                                }
                            }, getActivity());
        } else {
            refreshMerchantData();

        }
        // Receipts load whether or not the merchant types were cached.
        updateUserStories();
    }

    /**
     * Does nothing while detached, because the adapter needs an Activity. The grid is made visible
     * unless a different initial section was requested; in that case initialSelectedEnum is
     * cleared so the next refresh shows the grid. It ends by trying the suggestions overlay, so
     * that attempt first happens after merchant types have loaded.
     */
    private void refreshMerchantData() {
        if (getActivity() != null) {
            merchantTypeAdapter = new MerchantTypeAdapter(getActivity(),
                    typeList);
            merchantTypeGrid.setAdapter(merchantTypeAdapter);
            if (initialSelectedEnum == null || initialSelectedEnum.equals(HomeSectionsEnum.CATEGORY)) {
                merchantTypeGrid.setVisibility(View.VISIBLE);
            } else {
                initialSelectedEnum = null;
            }

            showLoadingView(false);
            showSuggestionsScreen();
        }
    }

    @Override
    public void newLocationChange(Location location) {
        // Each update runs setUpMap again and hands the favourites adapter the location service's
        // latest coordinates, not the Location argument.
        setUpMap();
        favoriteMerchantAdapter.notifyDataSetChanged(CoreUtils
                .getLocationService().getNL_LATITUDE(), CoreUtils
                .getLocationService().getNL_LONGITUDE());
    }

    @Override
    public void onClick(View v) {
        // shouldIgnoreClick(true) gates every click. merchantIntent is cleared so that a dialog
        // answer can only launch an intent built by this click.
        if (!shouldIgnoreClick(true)) {
            merchantIntent = null;

            switch (v.getId()) {
                case R.id.btnExpandCollapse:
                    toggleView(HomeSectionsEnum.MAP, 300);
                    break;
                case R.id.layout_stories:
                    // Opening stories also reloads receipts and tickets.
                    toggleView(HomeSectionsEnum.STORIES, 300);
                    updateUserStories();
                    updateActiveTicket();
                    break;
                case R.id.verification_link_layout:
                    // Uses the same request code as the banner's link, so onActivityResult shows
                    // the success notice after either path.
                    startActivityForResult(new Intent(getActivity(), MORegisterVerificationActivity.class), AppConstant.REGISTER_COFIRM_CODE);
                    break;
                case R.id.layout_favourites:
                    // The favourites request is asynchronous, so toggleView decides with the
                    // counts the adapters hold now; updateFavoriteList adjusts the view when the
                    // data arrives.
                    updateFavoriteList();
                    toggleView(HomeSectionsEnum.FAVOURITES, 300);
                    break;
                case R.id.layout_categories:
                    toggleView(HomeSectionsEnum.CATEGORY, 300);
                    break;
                case R.id.suggestionsBtn:

                    // Opens the suggestions overlay directly, without the canShowOverlay or
                    // preference checks used by showSuggestionsScreen.
                    HomeOverlayFragment newFragment = new HomeOverlayFragment();
                    newFragment.setListener(new HomeOverlayFragment.OverlayDismissListener() {
                        @Override
                        public void overlayDismissed() {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ObjectAnimator animator = ObjectAnimator.ofFloat(suggestionsBtn, "translationY", 0, -50, 0);
                                    // set bounce animation
                                    animator.setInterpolator(new BounceInterpolator());
                                    animator.setDuration(500);
                                    animator.start(); // this is to start the
                                    // animation
                                }

                            }, 500);
                        }
                    });
                    getChildFragmentManager()
                            .beginTransaction()
                            .add(newFragment, "dialog")
                            .commitAllowingStateLoss();
                    break;
                case R.id.close_loyaltyview:
                    // Sets the status that onCreateView checks, so the prompt is not added again,
                    // then removes the header from the current list.
                    LCCUtils.setLoyaltycardStatus(true, getActivity());
                    listStories.removeHeaderView(loyaltyCardView);
                    break;
                case R.id.add_loyaltycard:
                    Intent intent = new Intent(IntentEnum.ACTION_LOYALTY_CARD.getActionString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clearFragmentStack", true);
                    ((FragmentChangeListener) getActivity()).changeFragment(intent);
                    break;
                default:
                    // Any other view is treated as a merchant type tile whose tag must be a
                    // MerchantType. The loop finds the entry in typeList with the same id; if
                    // several match, the last one wins. The tile's type string then chooses the
                    // destination.
                    int index = 0;
                    for (int i = 0; i < typeList.size(); i++) {
                        if (((MerchantType) v.getTag()).getId().equals(
                                typeList.get(i).getId())) {
                            index = i;
                        }
                    }
                    MerchantType merchantType = typeList.get(index);
                    if (merchantType != null) {
                        // If fromName returns null, the click does nothing.
                        MerchantTypeEnum merchantTypeEnum = MerchantTypeEnum.fromName((((MerchantType) v.getTag()).getType()));
                        if (merchantTypeEnum != null) {
                            // Most branches pass the MerchantType as merchantTypeObject and set
                            // FLAG_ACTIVITY_NEW_TASK. CINEMA also adds its id, and WEB adds the
                            // type's tag as URL. PARKING sets no flag, and FUEL carries no extras.
                            // Any other type goes to the general merchant type list.
                            switch (merchantTypeEnum) {
                                case TA:
                                    merchantIntent = new Intent(IntentEnum.ACTION_THUISAFGEHALD.getActionString());
                                    merchantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    merchantIntent.putExtra("merchantTypeObject", merchantType);
                                    break;
                                case CINEMA:
                                    merchantIntent = new Intent(IntentEnum.ACTION_CINEMA_LIST.getActionString());
                                    merchantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    merchantIntent.putExtra("merchantTypeId", merchantType.getId());
                                    merchantIntent.putExtra("merchantTypeObject", merchantType);
                                    break;
                                case WEB:
                                    merchantIntent = new Intent(IntentEnum.ACTION_WEB_MERCHANT.getActionString());
                                    merchantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    merchantIntent.putExtra("merchantTypeObject", merchantType);
                                    merchantIntent.putExtra("URL", merchantType.getTag());
                                    break;
                                case PARKING:
                                    merchantIntent = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
                                    merchantIntent.putExtra("merchantTypeObject", merchantType);
                                    break;
                                case EVENT:
                                    merchantIntent = new Intent(IntentEnum.ACTION_EVENT_MERCHANT_DETAIL.getActionString());
                                    merchantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    merchantIntent.putExtra("merchantTypeObject", merchantType);
                                    break;
                                case OFFERS:
                                    merchantIntent = new Intent(IntentEnum.ACTION_ORDER_SHOP.getActionString());
                                    merchantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    merchantIntent.putExtra("merchantTypeObject", merchantType);
                                    break;
                                case FUEL:
                                    merchantIntent = new Intent(IntentEnum.ACTION_FUEL.getActionString());
                                    merchantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    break;
                                default:
                                    //for all
                                    merchantIntent = new Intent(IntentEnum.ACTION_MERCHANT_TYPE_LIST.getActionString());
                                    merchantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    merchantIntent.putExtra("merchantTypeObject", merchantType);
                                    break;
                            }
                            if (merchantIntent !=null) {
                                SharedPreferences merchantPreferences = MyOrderApplication.getAppContext()
                                        .getSharedPreferences("myorder_merchant_pref", Context.MODE_PRIVATE);
                                Boolean show = merchantPreferences.getBoolean(merchantTypeEnum.getName(), true);
                                // If the type has both a message title and a body, and the
                                // preference named by the enum's getName() is still true (the
                                // default), the dialog opens and navigation waits for its positive
                                // button. Otherwise the screen is logged and the intent is
                                // launched at once.
                                if (!TextUtils.isEmpty(merchantType.getMessageBody()) && !TextUtils.isEmpty(merchantType.getMessageTitle()) && show) {
                                    selectedMerchantType = merchantType;
                                    showDialog(merchantType);
                                } else {
                                    GAHelper.logMerchantTypeScreen(merchantType,getActivity());
                                    // Parking and fuel intents start as activities; all others go
                                    // through the host's FragmentChangeListener.
                                    if (IntentEnum.ACTION_PARKING_EXTERNAL.getActionString().equalsIgnoreCase(merchantIntent.getAction())
                                            || IntentEnum.ACTION_FUEL.getActionString().equalsIgnoreCase(merchantIntent.getAction())) {
                                        getActivity().startActivity(merchantIntent);
                                    } else {
                                        ((FragmentChangeListener) getActivity()).changeFragment(merchantIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

            }


        }
    }

    /**
     * Shows the type's own title and body with continue and cancel buttons. Both buttons report to
     * this fragment's DialogInterface onClick, which acts only on the positive one.
     */
    public void showDialog(MerchantType merchantType) {
        MOCustomAlertDialog
                .show(getActivity(),
                        merchantType.getMessageTitle(),
                        merchantType.getMessageBody(),
                        getString(R.string.lblcontinue),
                        getString(R.string.cancel),
                        this, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // REGISTER_COFIRM_CODE is the request code used to launch the verification screen from
            // the banner and from the link.
            if (requestCode == AppConstant.REGISTER_COFIRM_CODE && getActivity() != null) {
                // The success notice is posted 100 ms after the result through a new Handler.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.mofuseraccountverifiedsuccess), MONotification.NotificationType.SUCCESS);
                    }
                }, 100);

            }
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // On continue, false is stored in myorder_merchant_pref under the selected type's
        // getType() string and committed synchronously. The screen is then logged and
        // merchantIntent is launched with the same parking/fuel split as onClick. This depends on
        // selectedMerchantType and merchantIntent still holding the values set when the dialog
        // opened. Cancel does nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SharedPreferences merchantPreferences = MyOrderApplication.getAppContext()
                    .getSharedPreferences("myorder_merchant_pref", Context.MODE_PRIVATE);
            Editor editor = merchantPreferences.edit();
            editor.putBoolean(selectedMerchantType.getType(), false);
            editor.commit();
            GAHelper.logMerchantTypeScreen(selectedMerchantType,getActivity());
            if (IntentEnum.ACTION_PARKING_EXTERNAL.getActionString().equalsIgnoreCase(merchantIntent.getAction())
                    || IntentEnum.ACTION_FUEL.getActionString().equalsIgnoreCase(merchantIntent.getAction())) {
                getActivity().startActivity(merchantIntent);
            } else {
                ((FragmentChangeListener) getActivity()).changeFragment(merchantIntent);
            }
        }
    }

    /**
     * Opens or closes one section from the current state, read from layout heights: a section
     * counts as open when its height is above 0. If the map is expanded, the map is first reduced
     * to its minimum and the target then opens. Otherwise choosing an open section returns to the
     * grid, and for CATEGORY and MAP the map height is raised instead. calculateHeight always runs
     * last so the stored heights follow the new layout.
     */
    private void toggleView(HomeSectionsEnum homeSectionsEnum, long duration) {
        boolean mapVisibile = isExpanded();
        boolean storiesVisible = listStories.getLayoutParams().height > 0;
        if (favoriteMerchantAdapter.getCount() < 1
                && favoriteProductAdapter.getCount() < 1) {
            favVisible = relativeNoFav.getLayoutParams().height > 0;
        } else {
            favVisible = favSwipeList.getLayoutParams().height > 0;
        }
        boolean catVisible = merchantTypeGrid.getLayoutParams().height > 0;
        switch (homeSectionsEnum) {
            // MAP works as a switch. An expanded map shrinks to its minimum with the grid open;
            // otherwise every section closes and setMaxMapHeight gets the sum of section and
            // banner heights.
            case MAP:
                if (mapVisibile) {
                    setMinMapHeight();
                    setViewVisibility(false, false, true, duration);
                } else {
                    setViewVisibility(false, false, false, duration);
                    setMaxMapHeight(favHeight + categoryHeight + storiesHeight
                            + messageLayoutHeight);

                }
                break;
            case CATEGORY:
                if (mapVisibile) {
                    setMinMapHeight();
                    setViewVisibility(false, false, true, duration);
                } else {
                    if (catVisible == false) {
                        setViewVisibility(false, false, true, duration);
                        // Opening a closed grid passes the three section heights, without the
                        // banner height, to setCategoryHeight.
                        setCategoryHeight(favHeight + storiesHeight
                                + categoryHeight);
                    } else {
                        setViewVisibility(false, false, true, duration);
                        setMaxMapHeight(favHeight + categoryHeight
                                + storiesHeight + messageLayoutHeight);
                    }
                }
                break;
            case STORIES:
                if (mapVisibile) {
                    setMinMapHeight();
                    setViewVisibility(true, false, false, duration);
                } else {
                    // Stories and favourites toggle: when already open, the choice falls back to
                    // the grid.
                    if (storiesVisible == false) {
                        setViewVisibility(true, false, false, duration);
                    } else {
                        setViewVisibility(false, false, true, duration);
                    }
                }
                break;

            case FAVOURITES:
                if (mapVisibile) {
                    setMinMapHeight();
                    setViewVisibility(false, true, false, duration);
                } else {
                    if (favVisible == false) {
                        setViewVisibility(false, true, false, duration);
                    } else {
                        setViewVisibility(false, false, true, duration);
                    }
                }
                break;
        }
        calculateHeight();
    }

    /**
     * Only the first true flag counts, in the order stories, favourite, merchantGrid; all false
     * closes every section. The chosen section is resized with maxHeightOfView - minHeightOfView
     * and its current height, and the others with 0 and their current height, where a current
     * height of 0 is sent as 1. Favourites use relativeNoFav when both favourite adapters are
     * empty and favSwipeList otherwise.
     */
    private void setViewVisibility(boolean stories, boolean favorite,
                                   boolean merchantGrid, long duration) {
        if (stories) {
            if (favoriteMerchantAdapter.getCount() < 1
                    && favoriteProductAdapter.getCount() < 1) {
                resizeView(
                        relativeNoFav,
                        0,
                        relativeNoFav.getLayoutParams().height == 0 ? 1
                                : relativeNoFav.getLayoutParams().height,
                        duration);
            } else {
                showFavouriteList();
                resizeView(
                        favSwipeList,
                        0,
                        favSwipeList.getLayoutParams().height == 0 ? 1
                                : favSwipeList.getLayoutParams().height,
                        duration);
            }

            resizeView(merchantTypeGrid, 0,
                    merchantTypeGrid.getLayoutParams().height == 0 ? 1
                            : merchantTypeGrid.getLayoutParams().height,
                    duration);
            resizeView(listStories, maxHeightOfView - minHeightOfView,
                    listStories.getLayoutParams().height, duration);
        } else if (favorite) {
            if (favoriteMerchantAdapter.getCount() < 1
                    && favoriteProductAdapter.getCount() < 1) {

                // With no favourites at all, the placeholder opens and the list is hidden.
                resizeView(relativeNoFav, maxHeightOfView - minHeightOfView,
                        relativeNoFav.getLayoutParams().height, duration);
                hideFavouriteList();

            } else {
                showFavouriteList();
                resizeView(favSwipeList, maxHeightOfView - minHeightOfView,
                        favSwipeList.getLayoutParams().height, duration);
            }
            resizeView(listStories, 0,
                    listStories.getLayoutParams().height == 0 ? 1
                            : listStories.getLayoutParams().height, duration);
            resizeView(merchantTypeGrid, 0,
                    merchantTypeGrid.getLayoutParams().height == 0 ? 1
                            : merchantTypeGrid.getLayoutParams().height,
                    duration);
        } else if (merchantGrid) {
            if (favoriteMerchantAdapter.getCount() < 1
                    && favoriteProductAdapter.getCount() < 1) {

                resizeView(relativeNoFav, 0,
                        relativeNoFav.getLayoutParams().height == 0 ? 1
                                : relativeNoFav.getLayoutParams().height,
                        duration);
                hideFavouriteList();

            } else {
                resizeView(favSwipeList, 0,
                        favSwipeList.getLayoutParams().height == 0 ? 1
                                : favSwipeList.getLayoutParams().height,
                        duration);
            }
            resizeView(listStories, 0,
                    listStories.getLayoutParams().height == 0 ? 1
                            : listStories.getLayoutParams().height, duration);
            resizeView(merchantTypeGrid, maxHeightOfView - minHeightOfView,
                    merchantTypeGrid.getLayoutParams().height, duration);
        } else {
            // No flag set: every section, including the grid, is resized with 0.
            if (favoriteMerchantAdapter.getCount() < 1
                    && favoriteProductAdapter.getCount() < 1) {
                resizeView(
                        relativeNoFav,
                        0,
                        relativeNoFav.getLayoutParams().height == 0 ? 1
                                : relativeNoFav.getLayoutParams().height,
                        duration);
            } else {
                showFavouriteList();
                resizeView(
                        favSwipeList,
                        0,
                        favSwipeList.getLayoutParams().height == 0 ? 1
                                : favSwipeList.getLayoutParams().height,
                        duration);
            }
            resizeView(merchantTypeGrid, 0,
                    merchantTypeGrid.getLayoutParams().height == 0 ? 1
                            : merchantTypeGrid.getLayoutParams().height,
                    duration);
            resizeView(listStories, 0,
                    listStories.getLayoutParams().height == 0 ? 1
                            : listStories.getLayoutParams().height, duration);
        }

    }

    private void updateUserStories() {
        // Runs only for a logged-in user who is present in the current state; otherwise any held
        // history is cleared so a previous user's receipts disappear. The order list is requested
        // with the arguments 0, 5 and null. The response is ignored once the fragment is detached.
        if (MyOrder.getInstance().isValidLogin()
                && MyOrderStateChangeManager.getInstance().getState().getUser() != null) {
            MyOrder.getInstance().getOrderList(new Listener<List>() {

                        @Override
                        public void onResponse(List response) {
                            if (getActivity() != null) {
                                orderHistory = response;
                                if (orderHistory != null) {
                                    // The adapter is set on the list again before the update.
                                    listStories.setAdapter(seprateStoryListAdapter);
                                    if (orderHistory.size() > 5) {
                                        // Shows at most the first five entries. subList returns a
                                        // view backed by the response list, not a copy.
                                        userStoryAdapter.notifyDataSetChanged(orderHistory.subList(0, 5));
                                    } else {
                                        userStoryAdapter.notifyDataSetChanged(orderHistory);
                                    }
                                    listStories.invalidate();
                                }
                            }
                        }
                    },
                    new ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Unlike the success path, this does not check whether the fragment is
                            // still attached.
                            MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                    MONotification.NotificationType.ERROR);
                        }
                    },
                    getActivity(), 0, 5, null);
        } else {
            if (listStories.getAdapter() != null
                    && listStories.getAdapter().getCount() > 0) {
                if (orderHistory != null && orderHistory.size() > 0) {
                    orderHistory.clear();
                    userStoryAdapter.notifyDataSetChanged(orderHistory);
                }
                listStories.invalidate();
            }
        }
    }

    private void updateFavoriteList() {
        // For a logged-in user, reloads favourite merchants and products and pushes each list to
        // its adapter, then brings the favourites area in line with the new counts. Without a
        // login, the held lists are emptied and both adapters notified.
        if (MyOrder.getInstance().isValidLogin()
                && MyOrderStateChangeManager.getInstance().getState().getUser() != null) {
            ApiManager.getInstance().getFavouriteDAO()
                    .getFavoriteList(new Listener<FavouriteResponse>() {

                        @Override
                        public void onResponse(FavouriteResponse response) {
                            if (response != null) {
                                merchantList = response.getMerchants();
                                productList = response.getProducts();
                                favoriteMerchantAdapter.notifyDataSetChanged(merchantList);
                                favoriteProductAdapter.notifyDataSetChanged(productList);

                                // Both lists are empty: if the section is not marked open and the
                                // list still has height, the placeholder is resized over 300 ms
                                // and the list hidden.
                                if (favoriteMerchantAdapter.getCount() < 1
                                        && favoriteProductAdapter.getCount() < 1) {
                                    if (!favVisible) {
                                        if (favSwipeList.getLayoutParams().height > 0) {
                                            resizeView(relativeNoFav,
                                                    maxHeightOfView - minHeightOfView,
                                                    relativeNoFav.getLayoutParams().height,
                                                    300);
                                            hideFavouriteList();
                                        }
                                    }
                                } else {
                                    // Favourites exist but the placeholder still has height. A
                                    // pending isToShowFavorite request is consumed by toggling to
                                    // FAVOURITES; otherwise the list simply replaces the
                                    // placeholder.
                                    if (relativeNoFav.getLayoutParams().height > 0) {
                                        if (isToShowFavorite) {
                                            isToShowFavorite = false;
                                            toggleView(HomeSectionsEnum.FAVOURITES, 300);
                                        } else {
                                            showFavouriteList();
                                        }

                                    }
                                }

                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showLoadingView(false);
                            MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                    MONotification.NotificationType.ERROR);
                        }
                    }, getActivity());
        } else {
            if (merchantList != null && merchantList.size() > 0) {
                merchantList.clear();
                favoriteMerchantAdapter.notifyDataSetChanged(merchantList);
            }
            if (productList != null && productList.size() > 0) {
                productList.clear();
                favoriteProductAdapter.notifyDataSetChanged(productList);
            }
            listStories.invalidate();
        }
    }

    /**
     * EVENT_UPDATE_ORDER only redraws the product favourites; EVENT_UPDATE_USER_STORIES reloads
     * every user-dependent section.
     */
    @Override
    public void onStateChange(MyOrderState state, int eventType) {
        // Any other event type is ignored.
        switch (eventType) {
            case MyOrderStateChangeManager.EVENT_UPDATE_ORDER:
                // The product favourites are redrawn only while the fragment is attached and the
                // adapter has been created.
                if (isAdded() && favoriteProductAdapter != null) {
                    favoriteProductAdapter.notifyDataSetChanged();
                }
                break;
            case MyOrderStateChangeManager.EVENT_UPDATE_USER_STORIES:
                updateUserStories();
                updateActiveTicket();
                updateNotificaitonView();
                updateFavoriteList();
                break;
        }
    }

    private void updateNotificaitonView() {
        // Shows the verification banner when the user is logged in, has an email address and has
        // not verified it, and hides it otherwise. calculateHeight runs first so the section
        // heights are measured again on the next layout pass.
        calculateHeight();
        if (MyOrder.getInstance().isValidLogin()
                && MyOrder.getInstance().isEmailVerified() == false
                && !TextUtils.isEmpty(MyOrder.getInstance().getEmailAddress())) {
            // shouldRefreshView is set when the banner is about to become visible, or while
            // updatedNotificationView is false.
            if (verificationView.getVisibility() == View.GONE
                    || updatedNotificationView == false) {
                shouldRefreshView = true;
            }
            verificationView.setVisibility(View.VISIBLE);
            verificationText.setMovementMethod(LinkMovementMethod.getInstance());
            // The link is the second line of the text. For example, with a 30-character notice and
            // a 12-character link text, text has 43 characters and the span covers 31 to 43.
            // indexOf finds the first occurrence, so if the notice also contains the link text,
            // the span lands inside the notice instead.
            String text = getString(R.string.emailverificationnotice) + "\n"
                    + getString(R.string.verifyemail);
            String linkText = getString(R.string.verifyemail);
            ClickableSpan termSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {

                    startActivityForResult(new Intent(getActivity(), MORegisterVerificationActivity.class), AppConstant.REGISTER_COFIRM_CODE);

                }
            };
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(text);
            sb.setSpan(termSpan, text.indexOf(linkText),
                    text.indexOf(linkText) + linkText.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            verificationText.setText(sb);
        } else {
            if (verificationView.getVisibility() == View.VISIBLE
                    || updatedNotificationView == false) {
                shouldRefreshView = true;
            }
            verificationView.setVisibility(ViewGroup.GONE);
        }
        // After layout, the banner's height (0 when GONE) is stored and the maximum map height is
        // computed again from all four heights. If a refresh is pending, favourites open when
        // isToShowFavorite is set and the grid opens otherwise, both with duration 0, and the flag
        // is then cleared.
        verificationView.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        messageLayoutHeight = verificationView.getHeight();
                        removeOnGlobalLayoutListener(verificationView, this);
                        if (verificationView.getVisibility() == View.GONE) {
                            messageLayoutHeight = 0;
                        }
                        calculateMaxMapHeight(favHeight + categoryHeight
                                + storiesHeight + messageLayoutHeight);
                        if (shouldRefreshView) {
                            if (isToShowFavorite) {
                                setViewVisibility(false, true, false, 0);
                            } else {
                                setViewVisibility(false, false, true, 0);
                            }
                            shouldRefreshView = false;
                        }
                    }
                });
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // When markerClicked is set, one camera change is consumed and the flag reset without
        // loading markers; any other change loads cluster markers for the new position.
        if (markerClicked) {
            markerClicked = false;
        } else {
            loadClusterMarker(cameraPosition, null);
        }
    }

    @Override
    public void onScrollFinish(View view) {

    }

    @Override
    public void onScroll(View view) {
        // If a scroll finds every section collapsed, the grid's layout height is set straight to
        // maxHeightOfView - minHeightOfView, without animation. This local favVisible checks only
        // favSwipeList.
        boolean storiesVisible = listStories.getLayoutParams().height > 0;
        boolean favVisible = favSwipeList.getLayoutParams().height > 0;
        boolean catVisible = merchantTypeGrid.getLayoutParams().height > 0;
        boolean flag = storiesVisible || favVisible
                || catVisible;
        if (flag == false) {
            merchantTypeGrid.getLayoutParams().height = maxHeightOfView
                    - minHeightOfView;
            merchantTypeGrid.invalidate();
        }
    }

    /**
     * Used by the favourite product rows. A tap on an ImageView adds the product to the basket
     * through BasketUtils with its merchant id; a tap on any other view opens product details. In
     * both cases the view's tag must be a Product.
     */
    private View.OnClickListener addProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof ImageView) {
                selectedProduct = (Product) view.getTag();
                BasketUtils.validateProductUpdateBasket(selectedProduct,
                        dialogListener, null, HomeFragment.this,
                        responseListener, errorListener, getActivity(), selectedProduct.getMerchantId());
            } else {
                selectedProduct = (Product) view.getTag();
                BasketUtils.showProductDetails(selectedProduct,ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(Integer.valueOf(selectedProduct.getMerchantId())), getActivity(), selectedProduct.getMerchantId());
            }
        }
    };


    /**
     * Handles the positive answer of a BasketUtils confirmation: sends a local
     * ResetVouchersNotification broadcast, then adds selectedProduct through updateBasket. Any
     * other button does nothing.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ResetVouchersNotification"));
                updateBasket(selectedProduct);
            }
        }
    };
    /**
     * Shared by every basket call here. It hides loading, stores a non-null order as the current
     * order, and redraws the product favourites and the stories list even when the order is null.
     */
    private Listener<Order> responseListener = new Listener<Order>() {
        @Override
        public void onResponse(Order response) {
            showLoadingView(false);
            if (response != null) {
                MyOrderStateChangeManager.getInstance().updateCurrentOrder(response);
            }
            favoriteProductAdapter.notifyDataSetChanged();
            seprateStoryListAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Shared error path for basket calls: shows the server message as an error and hides the
     * loading view.
     */
    private ErrorListener errorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                    MONotification.NotificationType.ERROR);
            showLoadingView(false);
        }
    };

    /**
     * The parameter hides the field of the same name; both callers pass that field. The product is
     * sent with the SHOP merchant type.
     */
    private void updateBasket(Product selectedProduct) {
        showLoadingView(true);
        BasketUtils.updateBasket(selectedProduct, responseListener, errorListener, MerchantType.MerchantTypeEnum.SHOP, null, getActivity());
    }

    /**
     * Returns true when a dd-MM-yy date is today or later. Today is formatted and parsed back with
     * the same pattern, which drops the time of day, so a ticket dated today compares equal and
     * counts. A null or unparseable string is logged and gives false.
     */
    private boolean dateCompare(String date) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
            Date serverDate = sdf.parse(date);
            Date currentDate = sdf.parse(sdf.format(new Date()));

            if (serverDate.compareTo(currentDate) >= 0) {
                return true;
            }
        } catch (Exception e) {
            Log.e(HomeFragment.class.getName(),e.getMessage());
        }
        return false;
    }

    private void updateActiveTicket() {
        // For a logged-in user, fetches the tickets and keeps those that are not used and are
        // dated today or later. One ticketList is reused and cleared on each response. The adapter
        // is set on listStories again, the ticket section redrawn, and
        // MyOrderApplication.updateActiveTickets called. When logged out, any held tickets are
        // cleared.
        if (MyOrder.getInstance().isValidLogin()
                && MyOrderStateChangeManager.getInstance().getState().getUser() != null) {
            ApiManager.getInstance().getTicketDAO()
                    .getTickets(new Listener<List<Ticket>>() {
                        @Override
                        public void onResponse(List<Ticket> response) {
                            List<Ticket> tempTicketList = response;
                            if (ticketList == null) {
                                ticketList = new ArrayList<Ticket>();
                            }
                            if (ticketList != null && ticketList.size() > 0) {
                                ticketList.clear();
                            }
                            if (tempTicketList.size() > 0) {
                                for (int i = 0; i < tempTicketList.size(); i++) {
                                    if (tempTicketList.get(i).isUsed() == false) {
                                        Boolean isTodayOrLater = dateCompare(tempTicketList.get(i).getDate());
                                        if (isTodayOrLater) {
                                            ticketList.add(tempTicketList.get(i));
                                        }
                                    }
                                }
                            }
                            if (ticketList != null) {
                                listStories.setAdapter(seprateStoryListAdapter);
                                ticketListAdapter
                                        .notifyDataSetChanged(ticketList);
                                listStories.invalidate();
                            }
                            MyOrderApplication.updateActiveTickets();
                        }
                    }, new ErrorListener() {

                        // Request errors are ignored, so the previous tickets stay on screen.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }, getActivity());
        } else {
            if (listStories.getAdapter() != null
                    && listStories.getAdapter().getCount() > 0
                    && ticketList != null && ticketList.size() > 0) {
                ticketList.clear();
                ticketListAdapter.notifyDataSetChanged(ticketList);
                listStories.invalidate();
            }
        }
    }

    /**
     * Public way to open favourites. It marks the request and toggles only while the favourite
     * list has no height, since toggleView on an open section would fall back to the grid. The
     * flag also lets updateFavoriteList open the section once the data arrives.
     */
    public void showFavorite() {
        isToShowFavorite = true;
        if (relativeNoFav.getLayoutParams().height == 0) {
            if (favSwipeList.getLayoutParams().height <= 0) {
                toggleView(HomeSectionsEnum.FAVOURITES, 300);
            }
        } else {
            if (favSwipeList.getLayoutParams().height == 0) {
                toggleView(HomeSectionsEnum.FAVOURITES, 300);
            }
        }
    }

    public void showCategory() {
        // Opens the grid only when it is collapsed, because toggleView(CATEGORY) on an open grid
        // takes its else path and raises the map height.
        if (merchantTypeGrid.getLayoutParams().height == 0) {
            toggleView(HomeSectionsEnum.CATEGORY, 300);
        }
    }

    /**
     * The placeholder and the list are always switched together, so exactly one of the two is
     * VISIBLE.
     */
    private void showFavouriteList() {
        favSwipeList.setVisibility(View.VISIBLE);
        relativeNoFav.setVisibility(View.GONE);
    }

    private void hideFavouriteList() {
        relativeNoFav.setVisibility(View.VISIBLE);
        favSwipeList.setVisibility(View.GONE);
    }

    @Override
    public void gpsStatusChanged() {

    }

    /**
     * call API to Update faving merchant or product
     *
     * @param productId  - product id, may be null
     * @param merchantId - merchant id
     * @param type       - Type of it, either Merchant or product
     * @param isFavorite - updating status for the favorite
     */
    private void updateFavorite(String productId, String merchantId,
                                FavouriteTypeEnum type, boolean isFavorite) {
        // Nothing is sent without a logged-in user. On success the response is not read, and
        // getFavoriteList updates the adapters; the loading view stays on until that call
        // finishes.
        if (MyOrder.getInstance().isValidLogin()
                && MyOrderStateChangeManager.getInstance().getState().getUser() != null) {
            showLoadingView(true);
            ApiManager
                    .getInstance()
                    .getFavouriteDAO()
                    .updateFavorite(productId, type, merchantId, isFavorite,
                            new Listener<FavouriteResponse>() {
                                @Override
                                public void onResponse(FavouriteResponse response) {
                                    getFavoriteList(type);
                                }
                            }, new ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    showLoadingView(false);
                                    MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                            MONotification.NotificationType.ERROR);
                                }
                            }, getActivity());
        }
    }

    private void getFavoriteList(final FavouriteTypeEnum type) {
        // Fetches the favourites again but ignores the response. The item just removed,
        // selectedMerchnat or selectedProduct, is taken out of its adapter by reference, so that
        // field must still hold the swiped item. If both adapters become empty, the placeholder is
        // resized from the list's current height over 300 ms and the list hidden. Loading is
        // hidden on both paths.
        ApiManager.getInstance().getFavouriteDAO()
                .getFavoriteList(new Listener<FavouriteResponse>() {
                    @Override
                    public void onResponse(FavouriteResponse response) {
                        if (type.equals(FavouriteTypeEnum.MERCHANT)) {
                            favoriteMerchantAdapter
                                    .removeItem(selectedMerchnat);
                            if (favoriteMerchantAdapter.getCount() == 0
                                    && favoriteProductAdapter.getCount() == 0) {
                                resizeView(
                                        relativeNoFav,
                                        maxHeightOfView - minHeightOfView,
                                        favSwipeList.getLayoutParams().height,
                                        300);
                                hideFavouriteList();
                            }
                        } else {
                            favoriteProductAdapter
                                    .removeItem(selectedProduct);
                            separatedListAdapter.notifyDataSetChanged();
                            if (favoriteMerchantAdapter.getCount() == 0
                                    && favoriteProductAdapter.getCount() == 0) {
                                resizeView(
                                        relativeNoFav,
                                        maxHeightOfView - minHeightOfView,
                                        favSwipeList.getLayoutParams().height,
                                        300);
                                hideFavouriteList();
                            }
                        }
                        showLoadingView(false);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadingView(false);
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                MONotification.NotificationType.ERROR);
                    }
                }, getActivity());
    }

    private boolean canShowOverlay() {
        // Requires both the fine location permission and a true result from
        // MyOrderApplication.hasSeenPlotConfigurationNotification(); otherwise
        // showSuggestionsScreen defers the overlay.
        return PermissionUtil.hasSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION")
                && MyOrderApplication.hasSeenPlotConfigurationNotification();
    }
}
