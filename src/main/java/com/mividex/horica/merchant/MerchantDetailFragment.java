/*
 * Shows one merchant's detail screen. onCreate starts loading the merchant, first resolving an
 * external id to an internal one when asked to. When the response arrives it fills the header,
 * address, opening times, fulfillment icons and an offer/menu ViewFlipper. selectedMerchant is the
 * shared state that rendering reads, and initViewData redraws from it; load callbacks, the TB
 * fallback and onResume all call it, so it skips work while the merchant is still null. Check-in,
 * favourite, call, route, website, Facebook and share actions hang off click listeners. While
 * resumed, the fragment also refreshes check-in status on check-in state events.
 */
package com.mividex.horica.merchant;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.mividex.collection.view.scrollView.StickyScrollView;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Favourite.FavouriteTypeEnum;
import com.mividex.core.api.model.FavouriteResponse;
import com.mividex.core.api.model.FoursquareResponse;
import com.mividex.core.api.model.FoursquareVenue;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.FulfillmentMethod.FulfillmentMethodTypeEnum;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantCheckInStatus;
import com.mividex.core.api.model.MerchantStatus;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.MerchantType.MerchantTypeEnum;
import com.mividex.core.api.model.MerchantsResponse;
import com.mividex.core.api.model.MerchatCheckInOut;
import com.mividex.core.api.model.User;
import com.mividex.core.api.utils.Log;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.widget.HorizontalListView;
import com.mividex.core.widget.OneSelectionButton;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaUtils;

import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification.NotificationType;

public class MerchantDetailFragment extends CoreFragment implements OnClickListener, OnTouchListener,
        MyOrderStateChangeListener {
    /**
     * Comes from the "id" argument. When isExternalId is set, the external lookup replaces it with
     * the internal id. Later detail, shop status and check-in status requests all use whatever
     * value it holds at that moment.
     */
    private String currentMerchantId;
    /**
     * Null until a detail response or the TB fallback argument arrives. initFlipper,
     * setMerchantImgAndAddress and checkInDistance read it without a null check, so they must only
     * be reached after it is set.
     */
    private Merchant selectedMerchant;
    private ImageButton imgfav;
    private TextView txtInfo, checkInCount;
    private ImageView imgMerchantDetailSmall, imgInfo, imgMethodTypeDelivery, imgMethodTypeLocale, imgMethodTypeTakeAway;
    private ImageView imgMerchantDetailBig;
    private Button btnCall, btnWebsite, btnRoute, btnFacebook;
    private RelativeLayout moreInfoContent;
    private View linearlayout1, viewLine, txtresultnotavailable;
    private TextView txtMechantName, txtMerchantAddress, description;
    private HorizontalListView listViewCouponSchedule;
    /**
     * Holds the last phone number, website or Facebook value handed to a helper. Only onClick
     * writes it.
     */
    private String url = null;
    /**
     * Flipped by the "more info" click. checkView collapses the extra info block only while this
     * is false and the merchant has assortment data.
     */
    private boolean visibility = false;
    /**
     * True while the merchant is shown as a favourite. Only checkSocialLike sets it, and the like
     * click uses it to choose between removing and adding.
     */
    boolean isCheck = false;
    private ImageButton imgBtnCheckin;
    /**
     * Filled from a "photo" media entry or from a Foursquare photo. While it is empty,
     * updateMerchantype shows the placeholder and setMerchantImgAndAddress asks Foursquare for a
     * photo.
     */
    private String merchantPhotoUrl;
    /**
     * Ensures the closed-merchant notice is shown at most once per fragment instance, even if the
     * status response comes back more than once.
     */
    private boolean messageShown;
    /**
     * The last media entry titled "logo". The share action uses it to build the image URL.
     */
    private Media mMedia;
    /**
     * Starts from the "merchantType" argument, or SHOP when that is missing. updateMerchantype may
     * replace it from the merchant type lookup, and the value chooses both the loading path and
     * the flipper layouts.
     */
    private MerchantTypeEnum merchantTypeEnum;
    /**
     * These three resources hold the generic defaults set in onCreate. updateMerchantype overrides
     * each one only when a type-specific resource is found.
     */
    private int detailsPlaceHolderImageResourceId;
    private int iconPlaceHolderImageResourceId;
    private int menuPlaceHolderResourceId;
    /**
     * The last check-in state reported by the server; it starts false. doCheckInOut reads it to
     * decide between a check-in and a check-out request.
     */
    private boolean isCheckIn;
    /**
     * When true, the "id" argument is an external id that must first be resolved to an internal
     * merchant id.
     */
    private boolean isExternalId;

    private OneSelectionButton btnOffer, btnMenu;
    /**
     * -1 means no tab has been chosen yet. On the first build, initFlipper picks a default; after
     * that, the user's last tab is kept across onResume calls.
     */
    private int selectedTabIndex = -1;
    protected StickyScrollView mScrollView;
    protected ViewFlipper viewFlipper;
    /**
     * Both layouts are created lazily by initFlipper. onCreateView resets them to null so that
     * each new view hierarchy gets its own children.
     */
    protected MerchantDetailLinearLayout merchantOfferLayout;
    protected MerchantDetailLinearLayout merchantMenuLayout;

    /**
     * Check-in Button click
     */
    private OnClickListener checkinListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // isValidCheckIn has side effects: it may show login, profile or distance dialogs. For
            // an in-range user it also shows the loading view and requests check-in status before
            // it returns true.
            if (isValidCheckIn()) {
                if (selectedMerchant != null) {
                    doCheckInOut();
                }
            }
        }
    };
    /**
     * Data Load Listener When success full Check-in Response means update UI
     */
    private Listener<MerchatCheckInOut> dataLoadListener = new Listener<MerchatCheckInOut>() {
        @Override
        public void onResponse(MerchatCheckInOut response) {
            showLoadingView(false);
            if (response != null && isAdded()) {
                // A status of "1" means the check-in succeeded, which shows the success text. Any
                // other value shows the server's own message. Reloading the status afterwards
                // updates the button icon and the visitor count.
                if (response.getCheckInStatus().equalsIgnoreCase("1")) {
                    MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.mofshopcheckinsuccess),
                            NotificationType.SUCCESS);
                    checkInStatus();
                } else {
                    MyOrderStateChangeManager.getInstance().showCustomMessage(response.getCheckInMessage(),
                            NotificationType.ERROR);
                }

            }
        }
    };
    /**
     * Data Load Error Listener
     */
    private ErrorListener dataErrorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            showLoadingView(false);
            // This error listener is shared by the check-in and check-out requests; it clears the
            // loading view that isValidCheckIn turned on.
            MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), NotificationType.ERROR);
        }
    };
    /**
     * Data Load Listener When success full Check-out Response means update UI
     */
    private Listener<MerchantCheckInStatus> checkoutDataloadListener = new Listener<MerchantCheckInStatus>() {
        @Override
        public void onResponse(MerchantCheckInStatus response) {
            showLoadingView(false);
            // The check-out response body is not read. The fragment, if still attached, shows a
            // fixed success text and then asks the server for the fresh state.
            if (isAdded()) {
                MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.mofshopcheckoutsuccess),
                        NotificationType.SUCCESS);
                checkInStatus();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expected arguments are "isExternalId", "id" and "merchantType". If the type is missing,
        // the fragment falls back to SHOP, which takes the plain detail-by-id path.
        if (getArguments() != null) {
            isExternalId = getArguments().getBoolean("isExternalId", false);
            currentMerchantId = getArguments().getString("id");
            merchantTypeEnum = (MerchantTypeEnum) getArguments().get("merchantType");
            if (merchantTypeEnum == null) {
                merchantTypeEnum = MerchantTypeEnum.SHOP;
            }
        }
        // On a fresh instance the merchant is null, so loading starts here, before any views
        // exist. Rendering happens later in the response callbacks. Until then, onResume's call to
        // initViewData does nothing.
        if (selectedMerchant == null) {
            getMerchantDetails();
            checkMerchantStatus(currentMerchantId);
        }
        // These are generic placeholders. updateMerchantype replaces them once the merchant's type
        // resolves to matching resources.
        detailsPlaceHolderImageResourceId = R.drawable.new_category_placeholder;
        iconPlaceHolderImageResourceId = R.drawable.new_category_icon;
        menuPlaceHolderResourceId = R.string.othermerchantmenu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.merchant_detail_layout, container, false);
        GAHelper.logScreen(AnalyticsScreenName.MERCHANT_DETAILS.getName(), getActivity());

        v.findViewById(R.id.txtMoreInfo).setOnClickListener(this);
        moreInfoContent = (RelativeLayout) v.findViewById(R.id.moreinfoContent);
        linearlayout1 = v.findViewById(R.id.linearlayout1);

        btnRoute = (Button) v.findViewById(R.id.btnRoute);
        btnCall = (Button) v.findViewById(R.id.btnCall);
        btnWebsite = (Button) v.findViewById(R.id.btnWebsite);
        btnFacebook = (Button) v.findViewById(R.id.btnFacebook);
        viewLine = v.findViewById(R.id.viewLine);
        imgInfo = (ImageView) v.findViewById(R.id.imgInfo);

        imgMerchantDetailSmall = (ImageView) v.findViewById(R.id.imgMerchantDetailSmall);
        txtMechantName = (TextView) v.findViewById(R.id.txtHomeMerchantName);
        txtMerchantAddress = (TextView) v.findViewById(R.id.txtHomeMerchantAddress);
        imgMerchantDetailBig = (ImageView) v.findViewById(R.id.imgMerchantDetailBig);
        txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        checkInCount = (TextView) v.findViewById(R.id.txt_checkin_count);

        txtresultnotavailable = v.findViewById(R.id.txtresultnotavailable);
        v.findViewById(R.id.img_social_share).setOnClickListener(this);
        imgfav = (ImageButton) v.findViewById(R.id.img_social_like);
        imgfav.setOnClickListener(this);

        imgBtnCheckin = (ImageButton) v.findViewById(R.id.img_social_check);
        imgBtnCheckin.setOnClickListener(checkinListener);

        imgMethodTypeDelivery = (ImageView) v.findViewById(R.id.fullfilmentMethodTypeDelivery);
        imgMethodTypeLocale = (ImageView) v.findViewById(R.id.fullfilmentMethodTypeLocale);
        imgMethodTypeTakeAway = (ImageView) v.findViewById(R.id.fullfilmentMethodTypeTakeAway);

        listViewCouponSchedule = (HorizontalListView) v.findViewById(R.id.coupon_schedule_time);
        description = (TextView) v.findViewById(R.id.txtMerchantDesc);

        // At this point selectedMerchant is usually still null, so hasAssortmentData returns false
        // and the info block starts expanded with the collapse icon. initViewData runs checkView
        // again once data exists.
        checkView();

        btnCall.setOnClickListener(this);
        btnWebsite.setOnClickListener(this);
        btnRoute.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);

        mScrollView = (StickyScrollView) v.findViewById(R.id.ScrollView);
        btnOffer = (OneSelectionButton) v.findViewById(R.id.offerTab);
        btnMenu = (OneSelectionButton) v.findViewById(R.id.menuTab);
        btnOffer.setOnClickListener(oneSelectionBtnClickListener);
        btnMenu.setOnClickListener(oneSelectionBtnClickListener);

        viewFlipper = (ViewFlipper) v.findViewById(R.id.merchant_detail_menu_flipper);
        // Any layouts kept from an earlier view hierarchy were attached to the old flipper.
        // Clearing them makes initFlipper create new ones and add them to this flipper.
        merchantOfferLayout = null;
        merchantMenuLayout = null;
        // Touch events may be split across children, and only the child on display is measured.
        // This keeps the flipper's height matched to the current tab.
        viewFlipper.setMotionEventSplittingEnabled(true);
        viewFlipper.setMeasureAllChildren(false);

        return v;
    }

    /**
     * Resource names are built from the type tag. For example, tag "bar" looks up drawables
     * "bar_placeholder" and "bar_icon" and string "barmerchantmenu", which has no underscore.
     * getIdentifier returns 0 when a name is missing, so the test > 0 keeps the default.
     */
    private void updateMerchantype() {
        MerchantType merchantType = ApiManager.getInstance().getMerchantDAO()
                .getMerchantTypeById(selectedMerchant.getType());

        if (merchantType != null && !TextUtils.isEmpty(merchantType.getTag()) && getActivity() != null) { // set placeholder based on merchant type
            int resourceId = getActivity()
                    .getResources()
                    .getIdentifier(merchantType.getTag() + "_placeholder", "drawable",
                            getActivity().getPackageName());
            if (resourceId > 0) {
                detailsPlaceHolderImageResourceId = resourceId;
            }
            resourceId = getActivity()
                    .getResources()
                    .getIdentifier(merchantType.getTag() + "_icon", "drawable",
                            getActivity().getPackageName());
            if (resourceId > 0) {
                iconPlaceHolderImageResourceId = resourceId;
            }
            resourceId = getActivity()
                    .getResources()
                    .getIdentifier(merchantType.getTag() + "merchantmenu", "string",
                            getActivity().getPackageName());
            if (resourceId > 0) {
                menuPlaceHolderResourceId = resourceId;
            }

            // If fromName fails, the exception is swallowed and merchantTypeEnum keeps its
            // argument or SHOP value.
            try {
                merchantTypeEnum = MerchantTypeEnum.fromName(merchantType.getType());
            } catch (Exception e) {
                // do nothing
            }
            // Redraws the big image so a newly resolved type placeholder takes effect, whether or
            // not a photo URL is known.
            if (TextUtils.isEmpty(merchantPhotoUrl)) {
                imgMerchantDetailBig.setImageResource(detailsPlaceHolderImageResourceId);
            } else {
                ImageLoader.getInstance(getActivity()).displayImage(merchantPhotoUrl, imgMerchantDetailBig,
                        detailsPlaceHolderImageResourceId);
            }
        }
    }

    protected void initFlipper() {
        // CINEMA merchants get no offer or menu layout. For other types, each layout is added once
        // at the index given by its MerchantDetailSwitcherContent code, so that index can later be
        // passed to setDisplayedChild.
        if (!MerchantTypeEnum.CINEMA.equals(merchantTypeEnum)) {
            if (merchantOfferLayout == null) {
                merchantOfferLayout = new MerchantOfferLayout(getActivity(), merchantTypeEnum, this);
                viewFlipper.addView(merchantOfferLayout, MerchantDetailSwitcherContent.OFFER.getCode());
            }
            if (merchantMenuLayout == null) {
                merchantMenuLayout = new MerchantMenuLayout(getActivity(), merchantTypeEnum, mScrollView, this);
                viewFlipper.addView(merchantMenuLayout, MerchantDetailSwitcherContent.MENU.getCode());
            }
        }

        // On the first build the tab is chosen from the data. If there are products on sale (count
        // above 0) or a non-empty offer list, the offer tab is selected. Otherwise the menu tab is
        // selected and the offer tab is hidden. For example, 0 products on sale and an empty offer
        // list gives MENU with the offer tab gone.
        if (selectedTabIndex == -1) {
            if (selectedMerchant.getNumberOfProductsOnSale() > 0
                    || (selectedMerchant.getOffers() != null && selectedMerchant.getOffers().size() > 0)) {
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.OFFER.getName(),
                        selectedMerchant.getName(), getActivity());
                selectedTabIndex = MerchantDetailSwitcherContent.OFFER.getCode();
                btnOffer.setChecked(true);
            } else {
                selectedTabIndex = MerchantDetailSwitcherContent.MENU.getCode();
                btnOffer.setVisibility(View.GONE);
                btnMenu.setChecked(true);
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.MENU.getName(),
                        selectedMerchant.getName(), getActivity());
            }
        } else {
            // On later calls, such as from onResume, the stored tab is kept and only its analytics
            // event is logged again.
            if (selectedTabIndex == MerchantDetailSwitcherContent.OFFER.getCode()) {
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.OFFER.getName(),
                        selectedMerchant.getName(), getActivity());
            } else if (selectedTabIndex == MerchantDetailSwitcherContent.MENU.getCode()) {
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.MENU.getName(),
                        selectedMerchant.getName(), getActivity());
            }
        }
        replaceViews(selectedTabIndex);
    }

    private void replaceViews(int index) {
        viewFlipper.setDisplayedChild(index);
    }

    private void getMerchantDetails() {
        try {

            showLoadingView(true);

            // There are three load paths. An external id is resolved to the first matching
            // merchant and then loaded by id. A TB merchant is loaded through the restaurants DAO
            // with the current device coordinates, and on error it falls back to the
            // "merchantObject" argument. Every other type is loaded directly by id.
            if (isExternalId) {
                ApiManager.getInstance().getMerchantDAO()
                        .getMerchantsByExternalId(1, currentMerchantId, new Listener<MerchantsResponse>() {
                            @Override
                            public void onResponse(MerchantsResponse response) {
                                showLoadingView(false);
                                if (response != null && response.getMerchants() != null
                                        && !response.getMerchants().isEmpty()) {
                                    // Only the first match is used. An empty or null list hides
                                    // the loading view and renders nothing.
                                    Merchant merchant = response.getMerchants().get(0);
                                    currentMerchantId = merchant.getId();
                                    setMerchantDetailById();
                                }
                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showLoadingView(false);
                                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                        NotificationType.ERROR);
                            }
                        }, getActivity(), true);
            } else {

                if (MerchantTypeEnum.TB.equals(merchantTypeEnum)) {
                    ApiManager
                            .getInstance()
                            .getRestaurantsDAO()
                            .getMerchantDetail(CoreUtils.getLocationService().getNL_LATITUDE(),
                                    CoreUtils.getLocationService().getNL_LONGITUDE(), currentMerchantId, null,
                                    new Listener<Merchant>() {
                                        @Override
                                        public void onResponse(Merchant response) {
                                            showLoadingView(false);
                                            if (isAdded()) {
                                                selectedMerchant = response;
                                                initViewData();
                                            }
                                        }
                                    }, new ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            showLoadingView(false);
                                            MyOrderStateChangeManager.getInstance().showCustomMessage(
                                                    error.getMessage(), NotificationType.ERROR);
                                            // This fallback renders from the merchant passed in
                                            // the arguments, so the screen still shows a name and
                                            // address when the TB request fails.
                                            setMerchantImgAddressTBError();
                                        }
                                    }, getActivity());
                } else {
                    setMerchantDetailById();
                }
            }

        } catch (NumberFormatException nfe) {
            // Only a NumberFormatException thrown synchronously while these requests are built is
            // caught here. Failures reported later go to each request's own error listener.
            MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.merchantnotfound),
                    NotificationType.ERROR);
        }

    }

    private void setMerchantDetailById() {
        ApiManager.getInstance().getMerchantDAO()
                .getMerchantDetail(currentMerchantId, true, true, new Listener<Merchant>() {
                    @Override
                    public void onResponse(Merchant response) {
                        showLoadingView(false);
                        if (isAdded()) {
                            selectedMerchant = response;
                            initViewData();
                            // Check-in status is requested only for a logged-in user within
                            // check-in range. Otherwise the check-in icon and count keep their
                            // layout defaults.
                            if (checkInDistance() && MyOrder.getInstance().isValidLogin()) {
                                checkInStatus();// check in status of user
                            }
                        }

                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadingView(false);
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                NotificationType.ERROR);
                    }
                }, getActivity(), true);
    }

    private void initViewData() {
        if (selectedMerchant != null) {
            // The order matters. checkView collapses the info block now that data exists.
            // updateMerchantype runs before initFlipper, so the layouts are built with the
            // looked-up merchantTypeEnum and the type-specific icon placeholder.
            checkView();
            updateMerchantype();
            initFlipper();
            GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.DETAILS.getName(),
                    selectedMerchant.getName(), getActivity());
            listViewCouponSchedule.setAdapter(new MerchantOpeningTimeAdapter(getActivity(), selectedMerchant));
            description.setText(selectedMerchant.getDescription());

            // The offer tab is disabled when there is nothing on sale and no offers. Otherwise the
            // offer layout is filled once; the isInitialized check stops every onResume from
            // filling it again.
            if (!(selectedMerchant.getNumberOfProductsOnSale() > 0)
                    && !(selectedMerchant.getOffers() != null && selectedMerchant.getOffers().size() > 0)) {
                btnOffer.setEnabled(false);
            } else {
                btnOffer.setEnabled(true);
                if (merchantOfferLayout != null && !merchantOfferLayout.isInitialized()) {
                    merchantOfferLayout.showMerchantDetails(selectedMerchant, iconPlaceHolderImageResourceId);
                }
                // Inside this branch, the menu tab is hidden when the merchant has neither
                // categories nor products, or when it has no offers.
                if (((selectedMerchant.getCategories() == null || selectedMerchant.getCategories().isEmpty())
                        && (selectedMerchant.getProducts() == null || selectedMerchant.getProducts().isEmpty()))
                        || (selectedMerchant.getOffers() == null || selectedMerchant.getOffers().isEmpty())) {
                    btnMenu.setVisibility(View.GONE);
                }
            }

            // The menu layout is filled at most once, and only while its tab is still visible.
            if (merchantMenuLayout != null && !merchantMenuLayout.isInitialized()) {
                if (btnMenu.getVisibility() == View.VISIBLE) {
                    merchantMenuLayout.showMerchantDetails(selectedMerchant, iconPlaceHolderImageResourceId);
                }
            }

            // A merchant with no categories, no products and no offers gets no tabs and no
            // flipper. The "not available" text is shown in their place.
            if ((selectedMerchant.getCategories() == null || selectedMerchant.getCategories().isEmpty())
                    && (selectedMerchant.getProducts() == null || selectedMerchant.getProducts().isEmpty()))
                if (selectedMerchant.getOffers() == null || selectedMerchant.getOffers().isEmpty()) {
                    getActivity().findViewById(R.id.oneSelectionLayout).setVisibility(View.GONE);
                    viewFlipper.setVisibility(View.GONE);
                    txtresultnotavailable.setVisibility(View.VISIBLE);
                }
            // Uses the type-specific menu label when updateMerchantype found one, else the generic
            // string set in onCreate.
            btnMenu.setText(menuPlaceHolderResourceId);
            setMerchantImgAndAddress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the current merchant when the screen returns. Registration here is paired
        // with the unregister in onPause, so state events only reach a resumed fragment.
        if (isAdded()) {
            initViewData();
            MyOrderStateChangeManager.getInstance().registerListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MyOrderStateChangeManager.getInstance().unRegisterListener(this);
    }

    /**
     * Searches by the merchant's location string and name. The helper picks a URL from the first
     * photo group's items, sized for the target view. The URL is stored in merchantPhotoUrl so
     * later redraws reuse it. On error the current image or placeholder stays.
     */
    private void getPhotoFromFourSquare(String location) {
        ApiManager.getInstance().getFoursquareDAO()
                .getPhotosForMerchant(location, selectedMerchant.getName(), new Listener<FoursquareResponse>() {
                    @Override
                    public void onResponse(FoursquareResponse response) {
                        if (response != null && response.getResponseData() != null
                                && response.getResponseData().getVenue() != null) {
                            FoursquareVenue foursquareVenue = response.getResponseData().getVenue();
                            if (foursquareVenue.getPhotos() != null && foursquareVenue.getPhotos().getGroups() != null
                                    && foursquareVenue.getPhotos().getGroups().size() > 0) {
                                merchantPhotoUrl = HoricaUtils.getBestPhotoURL(
                                        foursquareVenue.getPhotos().getGroups().get(0).getItems(), imgMerchantDetailBig);
                                if (!TextUtils.isEmpty(merchantPhotoUrl)) {
                                    ImageLoader.getInstance(getActivity()).displayImage(merchantPhotoUrl,
                                            imgMerchantDetailBig, detailsPlaceHolderImageResourceId);
                                }
                            }
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, getActivity());
    }

    /**
     * Media entries are matched by title, ignoring case. When several "logo" or "photo" entries
     * exist, the last one wins. Fulfillment icons are only made visible here and never hidden, so
     * they rely on the layout's starting visibility.
     */
    private void setMerchantImgAndAddress() {

        setTitle(selectedMerchant.getName());
        List<Media> merchantMedias = selectedMerchant.getMedias();

        if (merchantMedias != null) {
            for (Media media : merchantMedias) {

                if ("logo".equalsIgnoreCase(media.getTitle())) {
                    ImageLoader.getInstance(getActivity()).displayImage(media.getUrl(), imgMerchantDetailSmall,
                            iconPlaceHolderImageResourceId);
                    mMedia = media;
                } else if ("photo".equalsIgnoreCase(media.getTitle())) {
                    merchantPhotoUrl = media.getUrl();
                    ImageLoader.getInstance(getActivity()).displayImage(media.getUrl(), imgMerchantDetailBig,
                            detailsPlaceHolderImageResourceId);
                }
            }
        }

        List<FulfillmentMethod> fulfillmentMethods = selectedMerchant.getFulfillmentMethods();

        if (fulfillmentMethods != null) {
            for (FulfillmentMethod fulfillmentMethod : fulfillmentMethods) {

                if (FulfillmentMethodTypeEnum.PICKUP.getName().equalsIgnoreCase(fulfillmentMethod.getType())) {
                    imgMethodTypeTakeAway.setVisibility(View.VISIBLE);
                } else if (FulfillmentMethodTypeEnum.DELIVERY.getName().equalsIgnoreCase(fulfillmentMethod.getType())) {
                    imgMethodTypeDelivery.setVisibility(View.VISIBLE);
                } else if (FulfillmentMethodTypeEnum.TABLE_SERVE.getName().equalsIgnoreCase(fulfillmentMethod.getType())) {
                    imgMethodTypeLocale.setVisibility(View.VISIBLE);
                }
            }
        }
        txtMechantName.setText(selectedMerchant.getName());
        if (selectedMerchant.getAddress() != null) {
            // The address is shown as street, house number and city joined by single spaces, for
            // example "Main 12 Town".
            txtMerchantAddress.setText(selectedMerchant.getAddress().getStreet() + " "
                    + selectedMerchant.getAddress().getHouseNumber() + " " + selectedMerchant.getAddress().getCity());

            // Without a location, routing and check-in are disabled. With a location but no photo
            // from the media list, a photo is requested from Foursquare instead.
            if (TextUtils.isEmpty(selectedMerchant.getAddress().getLocation())) {
                btnRoute.setEnabled(false);
                imgBtnCheckin.setEnabled(false);
            } else {
                if (TextUtils.isEmpty(merchantPhotoUrl)) {
                    getPhotoFromFourSquare(selectedMerchant.getAddress().getLocation());
                }
            }

        } else {
            // With no address at all, distance cannot be measured, so check-in is disabled.
            imgBtnCheckin.setEnabled(false);
        }
        // Buttons are only disabled here, never re-enabled. A later redraw with richer data does
        // not turn them back on.
        if (TextUtils.isEmpty(selectedMerchant.getWebsite())) {
            btnWebsite.setEnabled(false);
        }
        if (TextUtils.isEmpty(selectedMerchant.getFacebookInfo())) {
            btnFacebook.setEnabled(false);
        }
        if (TextUtils.isEmpty(selectedMerchant.getPhoneNumber())) {
            btnCall.setEnabled(false);
        }

        if (!MerchantTypeEnum.TB.equals(merchantTypeEnum)) {
            // The favourite state comes from the local favourite DAO. The value is negated because
            // checkSocialLike(true) means "not a favourite".
            checkSocialLike(!ApiManager.getInstance().getFavouriteDAO().isMerchantFavorite(selectedMerchant.getId()));
        } else {
            imgfav.setVisibility(View.INVISIBLE);
            imgBtnCheckin.setVisibility(View.INVISIBLE);
        }
    }

    private void checkView() {
        // The extra info block is collapsed only when the merchant has assortment data and the
        // user has not expanded it. For example, a merchant with 3 offers and visibility false
        // collapses with the "more information" icon; one click sets visibility true and expands
        // it with the collapse icon.
        if (hasAssortmentData() && !visibility) {
            hideView();
            imgInfo.setImageResource(R.drawable.ic_more_information);
            txtInfo.setTextColor(getResources().getColor(R.color.secondory_color));
        } else {
            visibleView();
            imgInfo.setImageResource(R.drawable.ic_collaps);
        }
    }

    private void hideView() {
        linearlayout1.setVisibility(View.GONE);
        viewLine.setVisibility(View.GONE);
        moreInfoContent.setVisibility(View.GONE);
    }

    private void visibleView() {
        linearlayout1.setVisibility(View.VISIBLE);
        viewLine.setVisibility(View.VISIBLE);
        moreInfoContent.setVisibility(View.VISIBLE);
    }

    private void routeOnMap() {
        String merchantLocation = selectedMerchant.getAddress() != null
                ? selectedMerchant.getAddress().getLocation() : null;
        // Nothing happens without a location. Otherwise the latitude and longitude are parsed out
        // of the location string and passed to the routing helper.
        if (!TextUtils.isEmpty(merchantLocation)) {
            HoricaUtils.routeOnMap(
                    getActivity(),
                    Double.valueOf(HoricaUtils.getLat(merchantLocation)),
                    Double.valueOf(HoricaUtils.getLon(merchantLocation)));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtMoreInfo) {
            // Toggles the expanded state; checkView applies it at once.
            visibility = visibility ? false : true;
            checkView();
        } else if (v.getId() == R.id.btnRoute) {
            if (selectedMerchant != null) {
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.DIRECTIONS.getName(),
                        selectedMerchant.getName(), getActivity());
                routeOnMap();
            }
        } else if (v.getId() == R.id.btnCall) {
            if (selectedMerchant != null) {
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.DIAL.getName(),
                        selectedMerchant.getName(), getActivity());
                url = selectedMerchant.getPhoneNumber();
                HoricaUtils.dialCall(getActivity(), url);
            }
        } else if (v.getId() == R.id.btnWebsite) {
            if (selectedMerchant != null) {
                url = selectedMerchant.getWebsite();
                HoricaUtils.visitWebsite(getActivity(), url);
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.WEBSITE.getName(),
                        selectedMerchant.getName(), getActivity());
            }
        } else if (v.getId() == R.id.img_social_like) {
            // Changing a favourite needs a logged-in user, a user in the shared state, and a
            // merchant with an id; otherwise a login prompt is shown. isCheck chooses between
            // removing and adding, and only adding logs an analytics event.
            if (MyOrder.getInstance().isValidLogin()
                    && MyOrderStateChangeManager.getInstance().getState().getUser() != null
                    && selectedMerchant != null
                    && !TextUtils.isEmpty(selectedMerchant.getId())) {
                if (isCheck) {
                    updateFavorite(null, selectedMerchant.getId(), FavouriteTypeEnum.MERCHANT, false);
                } else {
                    updateFavorite(null, selectedMerchant.getId(), FavouriteTypeEnum.MERCHANT, true);
                    GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(),
                            AnalyticsEventAction.FAVOURITE.getName(), selectedMerchant.getName(), getActivity());
                }
            } else {
                MOCustomAlertDialog.show(getActivity(), null, getString(R.string.needtobeloginfavorite),
                        getString(R.string.login), getString(R.string.cancel), loginListener, cancelListener);
            }
        } else if (v.getId() == R.id.btnFacebook) {
            if (selectedMerchant != null) {
                url = selectedMerchant.getFacebookInfo();
                HoricaUtils.visitWebsite(getActivity(), url);
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.FACEBOOK.getName(),
                        selectedMerchant.getName(), getActivity());
            }
        } else if (v.getId() == R.id.img_social_share) {
            if (selectedMerchant != null) {
                // The share image comes from the logo media found during rendering, with the type
                // icon as placeholder.
                HoricaUtils.shareMerchant(
                        getActivity(),
                        HoricaUtils.getImageUrl(mMedia, null, getActivity()),
                        iconPlaceHolderImageResourceId,
                        selectedMerchant);
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.SHARE.getName(),
                        selectedMerchant.getName(), getActivity());
            }
        }

    }

    private boolean isValidCheckIn() {

        // Checks run in this order: login, filled profile (which shows its own dialog), a loaded
        // merchant, then distance. The method returns true only when all pass. On that path it
        // also shows the loading view and refreshes the check-in status.
        if (MyOrder.getInstance().isValidLogin()) {
            if (isUserProfileFilled()) {
                if (selectedMerchant != null) {
                    GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(),
                            AnalyticsEventAction.CHECK_IN_CLICK.getName(), selectedMerchant.getName(), getActivity());
                    if (checkInDistance()) {
                        showLoadingView(true);
                        checkInStatus();
                        return true;
                    } else {
                        // This dialog is shown when the user is too far from the merchant to check
                        // in.
                        MOCustomAlertDialog.show(getActivity(), getActivity().getString(R.string.checkinuserpresent),
                                getString(R.string.ok));
                    }
                }
            }
        } else {
            MOCustomAlertDialog.show(getActivity(), null, getString(R.string.needtobelogincheckin),
                    getString(R.string.login), getString(R.string.cancel), loginListener, cancelListener);
        }
        return false;
    }

    private boolean checkInDistance() {
        boolean isInRang = false;
        // Returns false when the merchant has no address or location. Otherwise the device
        // position is compared with the merchant's, and a distance of at most 0.1, in the units
        // CoreUtils.getDistance returns, counts as in range. For example, 0.05 gives true and 0.2
        // gives false.
        if (selectedMerchant.getAddress() != null && !TextUtils.isEmpty(selectedMerchant.getAddress().getLocation())) {
            float distance = CoreUtils.getDistance(CoreUtils.getLocationService().getNL_LATITUDE(),
                    CoreUtils.getLocationService().getNL_LONGITUDE(),
                    Double.valueOf(HoricaUtils.getLat(selectedMerchant.getAddress().getLocation())),
                    Double.valueOf(HoricaUtils.getLon(selectedMerchant.getAddress().getLocation())));

            if (distance <= 0.1) {
                isInRang = true;
            }
        }
        return isInRang;
    }

    private void checkInStatus() {
        ApiManager
                .getInstance()
                .getMerchantDAO()
                .merchantCheckinStatus(currentMerchantId, new Listener<MerchantCheckInStatus>() {
                    @Override
                    public void onResponse(MerchantCheckInStatus response) {
                        // The getActivity check drops responses that arrive after the fragment is
                        // detached. The string "true", in any case, means checked in; any other
                        // value means not checked in.
                        if (getActivity() != null) {
                            if (response != null) {
                                if (response.getIsCheckedIn().equalsIgnoreCase("true")) {
                                    checkInViewState(true, response);
                                } else {
                                    checkInViewState(false, response);
                                }
                            }
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null) {
                            MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                    NotificationType.ERROR);
                        }
                    }
                }, getActivity());
    }

    private void checkInViewState(boolean isCheckIn, MerchantCheckInStatus merchantCheckInStatus) {
        // Stores the state for doCheckInOut. The count string is parsed as an int and shown only
        // when above 0, for example "3". A count of 0 leaves the earlier text and visibility
        // unchanged.
        this.isCheckIn = isCheckIn;
        if (Integer.parseInt(merchantCheckInStatus.getCheckInCount()) > 0) {
            checkInCount.setText(merchantCheckInStatus.getCheckInCount());
            checkInCount.setVisibility(View.VISIBLE);
        }
        if (isCheckIn) {
            imgBtnCheckin.setImageResource(R.drawable.btn_icon_social_pressed);
        } else {
            imgBtnCheckin.setImageResource(R.drawable.btn_icon_social_normal);
        }
    }

    private void doCheckInOut() {
        // Both requests use the merchant's id. A check-in also sends the current device
        // coordinates; the response goes to dataLoadListener, and a check-out response goes to
        // checkoutDataloadListener.
        if (!isCheckIn) { // not checked in yet: check in
            ApiManager
                    .getInstance()
                    .getMerchantDAO()
                    .merchantCheckin(true, selectedMerchant.getId(),
                            CoreUtils.getLocationService().getNL_LATITUDE(),
                            CoreUtils.getLocationService().getNL_LONGITUDE(), dataLoadListener, dataErrorListener,
                            getActivity());
        } else {// already checked in: check out
            ApiManager
                    .getInstance()
                    .getMerchantDAO()
                    .merchantCheckOut(selectedMerchant.getId(), checkoutDataloadListener, dataErrorListener,
                            getActivity());
        }
    }

    private boolean isUserProfileFilled() {

        // A null user returns false without any dialog. A user missing a first name, mobile phone
        // or image gets a dialog offering the profile screen, and false is returned.
        User currentUser = MyOrderStateChangeManager.getInstance().getState().getUser();

        if (currentUser == null) {
            return false;
        } else if (TextUtils.isEmpty(currentUser.getFirstName()) || TextUtils.isEmpty(currentUser.getMobilePhone())
                || TextUtils.isEmpty(currentUser.getImage())) {
            MOCustomAlertDialog.show(getActivity(), null, getString(R.string.fillprofilecheckin),
                    getString(R.string.sidemenuprofile), getString(R.string.cancel), profileListener, cancelListener);
            return false;
        } else {
            return true;
        }
    }

    /**
     * update UI when call social like api
     *
     * @param check true when the merchant is not a favourite
     */
    private void checkSocialLike(boolean check) {
        // The flag is inverted: true means not a favourite, which shows the normal icon and sets
        // isCheck false. The content description tells accessibility services which action a tap
        // performs.
        if (check) {
            isCheck = false;
            imgfav.setImageResource(R.drawable.btn_icon_like_normal);
            imgfav.setContentDescription("Add to favorites");
        } else {
            isCheck = true;
            imgfav.setImageResource(R.drawable.btn_icon_like_pressed);
            imgfav.setContentDescription("Remove from favorites");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch for normal view handling.
        return false;
    }

    /**
     * Casts the host activity to FragmentChangeListener, so the activity must implement it. The
     * extra asks for the profile screen to be added to the back stack.
     */
    private DialogInterface.OnClickListener profileListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(IntentEnum.ACTION_PROFILE.getActionString());
            intent.putExtra("allowToAddBackStack", true);
            ((FragmentChangeListener) MerchantDetailFragment.this.getActivity()).changeFragment(intent);
        }
    };
    /**
     * Opens the login screen through the same FragmentChangeListener cast; it is used by both the
     * check-in and favourite prompts.
     */
    private DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent loginIntent = new Intent(IntentEnum.ACTION_LOGIN.getActionString());
            ((FragmentChangeListener) MerchantDetailFragment.this.getActivity()).changeFragment(loginIntent);
        }
    };
    /**
     * Shared cancel action for the login and profile dialogs; it only dismisses.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    private OnClickListener oneSelectionBtnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stores the tab and switches the flipper child. The stored index makes initFlipper
            // keep this tab on later redraws.
            if (v.getId() == R.id.offerTab) {
                MerchantDetailFragment.this.selectedTabIndex = MerchantDetailSwitcherContent.OFFER
                        .getCode();
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.OFFER.getName(),
                        selectedMerchant.getName(), getActivity());
                MerchantDetailFragment.this.replaceViews(MerchantDetailFragment.this.selectedTabIndex);
            } else if (v.getId() == R.id.menuTab) {
                MerchantDetailFragment.this.selectedTabIndex = MerchantDetailSwitcherContent.MENU
                        .getCode();
                GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.MENU.getName(),
                        selectedMerchant.getName(), getActivity());
                MerchantDetailFragment.this.replaceViews(MerchantDetailFragment.this.selectedTabIndex);
            }
        }
    };

    /**
     * Setting Merchant Name and address in Case Of TB
     */
    private void setMerchantImgAddressTBError() {
        // TB merchants support neither favourites nor check-in, so both buttons are hidden before
        // falling back to the "merchantObject" argument.
        imgfav.setVisibility(View.INVISIBLE);
        imgBtnCheckin.setVisibility(View.INVISIBLE);
        if (getArguments() != null) {
            Merchant merchantItem = (Merchant) getArguments().get("merchantObject");
            if (merchantItem != null) {
                selectedMerchant = merchantItem;
                initViewData();
            }
        }
    }

    private void checkMerchantStatus(String merchantId) {
        // external ids and TB merchants need no status check
        if (isExternalId || MerchantTypeEnum.TB.equals(merchantTypeEnum)) {
            return;
        }

        // Shows the closed notice only while attached, only for a closed merchant, and only once.
        // Errors are swallowed, so an unknown status shows nothing.
        ApiManager.getInstance().getMerchantDAO()
                .getMerchantShopStatus(merchantId, new Listener<MerchantStatus>() {

                    @Override
                    public void onResponse(MerchantStatus response) {
                        if (getActivity() != null) {
                            if (!MerchantTypeEnum.TB.equals(merchantTypeEnum)) {
                                if (response != null && !response.isOpen() && !messageShown) {
                                    MyOrderStateChangeManager.getInstance().showCustomMessage(
                                            MerchantDetailFragment.this.getResources().getString(
                                                    R.string.merchantclosedinfo), NotificationType.ERROR);
                                    messageShown = true;
                                }
                            }
                        }
                    }
                }, new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, getActivity());
    }

    private void updateFavorite(String productId, String merchantId, FavouriteTypeEnum type, final boolean isFavorite) {
        // The loading view turned on here is turned off by either getFavoriteList callback or this
        // request's error listener.
        showLoadingView(true);
        ApiManager.getInstance().getFavouriteDAO()
                .updateFavorite(productId, type, merchantId, isFavorite, new Listener<FavouriteResponse>() {
                    @Override
                    public void onResponse(FavouriteResponse response) {
                        // After the update succeeds, the favourite list is fetched again. The icon
                        // is then set from the requested isFavorite value, not from the list's
                        // contents.
                        getFavoriteList(isFavorite);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadingView(false);
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                NotificationType.ERROR);
                    }
                }, getActivity());

    }

    private void getFavoriteList(final boolean isFavorite) {
        ApiManager.getInstance().getFavouriteDAO()
                .getFavoriteList(new Listener<FavouriteResponse>() {
                    @Override
                    public void onResponse(FavouriteResponse response) {
                        // A newly added favourite shows the pressed icon; a removed one shows the
                        // normal icon.
                        if (isFavorite) {
                            checkSocialLike(false);
                        } else {
                            checkSocialLike(true);
                        }

                        showLoadingView(false);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadingView(false);
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                NotificationType.ERROR);
                    }
                }, getActivity());
    }

    @Override
    public void onStateChange(MyOrderState state, int eventType) {
        // Only a check-in state change refreshes the check-in state; every other state change is
        // ignored here.
        if (eventType == MyOrderStateChangeManager.EVENT_CHECKIN_STATE_CHANGED) {
            // Uses currentMerchantId, which is the internal id once any external lookup has
            // finished.
            checkInStatus();
        }
    }

    /**
     * Method to check whether assortment data exists or not
     *
     * @return true when the merchant has categories, products or offers
     */
    private boolean hasAssortmentData() {
        boolean hasAssortmentData = false;

        // Returns false while no merchant is loaded, which is why the info block starts expanded
        // on the first layout.
        if (selectedMerchant != null) {
            boolean hasCategories = false;
            boolean hasProducts = false;
            boolean hasOffers = false;

            // check categories
            if (selectedMerchant.getCategories() != null && !selectedMerchant.getCategories().isEmpty()) {
                hasCategories = true;
            }

            // check products
            if (selectedMerchant.getProducts() != null && !selectedMerchant.getProducts().isEmpty()) {
                hasProducts = true;
            }

            // check offers
            if (selectedMerchant.getOffers() != null && !selectedMerchant.getOffers().isEmpty()) {
                hasOffers = true;
            }
            Log.d("", "");
            if (hasCategories || hasProducts || hasOffers) {
                hasAssortmentData = true;
            }
        }
        return hasAssortmentData;
    }

}
