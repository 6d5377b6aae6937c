/*
 * Shows the shopping basket: it loads the cart order through the basket DAO and draws the merchant
 * header, one swipeable row per order item, the fulfillment method picker, the delivery or service
 * cost, the discount, the total and the merchant terms links. Server changes go through the basket
 * DAO with the shared responseListener. These are choosing a fulfillment method and changing an
 * item quantity by swiping, and the listener refetches the cart afterwards. The full redraw lives
 * in updateBasket(), which runs only from the EVENT_UPDATE_ORDER case of onStateChange, while
 * getShoppingCart itself only refreshes the header and the fulfillment label. The checkout button
 * needs a chosen fulfillment method and a total at or above that method's minimum. It then asks
 * the server whether the merchant is open before configuring the CheckoutManager singleton and
 * starting checkout.
 */
package com.mividex.horica.basket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.CategoryResponse;
import com.mividex.core.api.model.Event;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantStatus;
import com.mividex.core.api.model.MerchantType.MerchantTypeEnum;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.Price;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.ProductOption;
import com.mividex.core.api.model.ProductOptionValue;
import com.mividex.core.api.model.StaticInfo;
import com.mividex.core.api.model.StaticInfoType;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.checkout.CheckoutManager.CheckoutOrderType;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.AnimationUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.widget.MyOrderTextView;
import com.mividex.core.widget.swipe.BaseSwipeViewListener;
import com.mividex.core.widget.swipe.SwipeView;
import com.mividex.horica.R;
import com.mividex.horica.dialog.CustomTermsDialogFragment;
import com.mividex.horica.utils.HoricaUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification.NotificationType;

/**
 * Serves as its own click listener for the delivery-method label, the checkout button and the
 * merchant header. It is also an order-state listener, registered only between onResume and
 * onPause.
 */
public class BasketFragment extends CoreFragment implements OnClickListener, MyOrderStateChangeListener {

    private LinearLayout productLayout;
    private TextView txtTotalAmount;
    private TextView txtTotalDiscount;
    private MyOrderTextView txtDeliveryMethod;
    private LinearLayout listFulFill;
    private View deliveryLayout;
    private TextView txtDeliverTitle;
    /**
     * Indicator drawn at the right of the delivery-method label. AnimationUtils receives it when
     * the list expands or collapses, and updateFilfillmentMethodView sets its level to 10000 while
     * the list is visible and to 0 otherwise.
     */
    private RotateDrawable mRotateDrawable;
    /**
     * The cart currently drawn, replaced by each getShoppingCart response or by the order carried
     * in an EVENT_UPDATE_ORDER state change. updateBasket() treats null as an empty basket and
     * clears the screen.
     */
    private Order shoppingCartOrder;

    private ImageView imgMerchantSmall;
    private TextView txtMerchantName;
    private TextView txtMerchantAddress;
    private LinearLayout merchantTitleLayout;
    private View merchantLocationLayout;
    /**
     * Boxed so that null can mean no total has been drawn yet; the checkout click does nothing
     * while it is null. It keeps its last value if a later cart has no total.
     */
    private Double totalAmount;
    private TextView labelMerchantStatus;
    /**
     * Detail record of the cart's merchant. Its id is compared with the cart's merchant id to skip
     * refetching, and it feeds the terms links, the header tap and checkout; an empty basket
     * resets it to null.
     */
    private Merchant selectedMerchant;
    private TextView merchantTermsText;
    private View fulfillmentCostLayout;
    private TextView deliveryCostLabel;
    private TextView deliveryCost;
    /**
     * Currency used to format the delivery cost. It starts as the library default and is replaced
     * by the cart total's currency, or by null when a cart arrives without a total.
     */
    private String currencyCode;
    private View discountLayout;
	/**
	 * Filled only for EVENT carts by getEvent. Both the header tap and the item tap check it to
	 * send film vouchers to the cinema list; while it is null they fall back to event detail
	 * screens.
	 */
	private Event event=null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.basket_fragment_layout, container, false);
        txtTotalAmount = (TextView) view.findViewById(R.id.txtTotalAmount);
        txtTotalDiscount = (TextView) view.findViewById(R.id.discount_price);
        txtDeliveryMethod = (MyOrderTextView) view.findViewById(R.id.txtDeliveryMethod);
        txtDeliveryMethod.setOnClickListener(this);
        deliveryLayout = view.findViewById(R.id.delivery_layout);
        listFulFill = (LinearLayout) view.findViewById(R.id.listView);
        txtDeliverTitle = (TextView) view.findViewById(R.id.textDelivery);
        // The resource must be a rotate drawable, or this cast throws ClassCastException when the
        // view is created.
        mRotateDrawable = (RotateDrawable) getResources().getDrawable(R.drawable.group_indicator_blue);
        txtDeliveryMethod.setCompoundDrawablesWithIntrinsicBounds(null, null, mRotateDrawable, null);
        productLayout = (LinearLayout) view.findViewById(R.id.productLinearLayout);
        final View button = view.findViewById(R.id.btnAddToCart);
        button.setOnClickListener(this);
        merchantTermsText = (TextView) view.findViewById(R.id.merchantTermsText);
        deliveryCostLabel = (TextView) view.findViewById(R.id.delivery_cost_label);
        deliveryCost = (TextView) view.findViewById(R.id.delivery_cost);
        imgMerchantSmall = (ImageView) view.findViewById(R.id.imgMerchantDetailSmall);
        txtMerchantName = (TextView) view.findViewById(R.id.txtHomeMerchantName);
        txtMerchantAddress = (TextView) view.findViewById(R.id.txtHomeMerchantAddress);
        merchantTitleLayout = (LinearLayout) view.findViewById(R.id.merchantTitleLayout);
        merchantLocationLayout = view.findViewById(R.id.merchantLocationLayout);
        merchantLocationLayout.setOnClickListener(this);
        fulfillmentCostLayout = view.findViewById(R.id.fulfillment_layout);
        discountLayout = view.findViewById(R.id.discount_layout);
        labelMerchantStatus = (TextView) view.findViewById(R.id.merchantStatus);
        // Hidden until updateBasketProducts finds a nonzero total discount on the cart.
        discountLayout.setVisibility(View.GONE);
        currencyCode = MyOrder.getInstance().getDefaultCurrency();
        // The cart is fetched here and again in onResume, so both requests fire when the fragment
        // is first shown.
        getShoppingCart();
        return view;
    }

    /**
     * Collapses the picker, logs the choice to analytics, shows the chosen label and posts the
     * selection to the server; responseListener then reloads the cart. Passing null only hides the
     * cost row, which updateBasketProducts does when the basket is empty, and it sends no request.
     */
    private void selectFulfillmentMethod(final FulfillmentMethod selectedFulfillmentMethod) {

        listFulFill.setVisibility(View.GONE);

        if (selectedFulfillmentMethod != null) {
            GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.DELIVERY_METHOD.getName(), selectedFulfillmentMethod.getLabel(), getActivity());
            txtDeliveryMethod.setText(selectedFulfillmentMethod.getLabel());
            txtDeliveryMethod.setTextColor(getResources().getColor(R.color.secondory_color));
            showLoadingView(true);
            ApiManager.getInstance().getBasketDAO().selectFulfillmentMethod(selectedFulfillmentMethod.getId(), responseListener, errorListener, getActivity());
            
           // The cost row is shown only for a positive shipping cost reported by the basket DAO.
           // For example, 2.5 is formatted with currencyCode and shown, while 0 hides the row.
           // updateFilfillmentMethodView applies the same rule after each reload.
           double m_deliveryPrice= ApiManager.getInstance().getBasketDAO().getShippingCost();
            if (m_deliveryPrice >0) { 
            deliveryCost.setText(CoreUtils.priceFormat(getActivity(), currencyCode, "" + m_deliveryPrice));
            fulfillmentCostLayout.setVisibility(View.VISIBLE);
            } else { 
                fulfillmentCostLayout.setVisibility(View.GONE);
            } 
        } else { 
            fulfillmentCostLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so order-state events arriving while paused are not
        // drawn; the refetch below brings the basket up to date on every return.
        MyOrderStateChangeManager.getInstance().registerListener(this);
        getShoppingCart();
    }

    @Override
    public void onPause() {
        // Unregisters before the superclass call, mirroring the registration in onResume.
        MyOrderStateChangeManager.getInstance().unRegisterListener(this);
        super.onPause();
    }

    @Override
    public void onClick(final View v) {
        // Tapping the label toggles the method list; the animation helpers also turn the indicator
        // drawable.
        if (v.getId() == R.id.txtDeliveryMethod) {
            if (listFulFill.getVisibility() == View.VISIBLE) {
                AnimationUtils.collapseViewWithAnimation(listFulFill, mRotateDrawable);
            } else {
                AnimationUtils.expandViewWithAnimation(listFulFill, mRotateDrawable, null);
            }
        } else if (v.getId() == R.id.btnAddToCart) {
            final FulfillmentMethod selectedMethod = ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod();
            if (selectedMethod == null) {
                // No fulfillment method is chosen yet, so only the label is marked as an error and
                // checkout does not start.
                txtDeliveryMethod.setError(true);
            } else if (shoppingCartOrder != null && totalAmount != null) {
                double orderAmount = totalAmount;
                // For TB orders the shipping cost is taken out before the minimum check. For
                // example, a total of 25 with shipping 3 leaves 22. That passes a minimum of 20
                // but fails a minimum of 23, and the message then shows 23 formatted in the cart
                // currency.
                if (shoppingCartOrder.getMerchantType() != null && MerchantTypeEnum.TB.equals(shoppingCartOrder.getMerchantType())) {// we want to remove delivery cost from total if order is TB.
                    orderAmount = totalAmount - ApiManager.getInstance().getBasketDAO().getShippingCost();
                }
                if (orderAmount < selectedMethod.getDeliveryMinimum()) { 
                    MyOrderStateChangeManager.getInstance().showCustomMessage(getResources().getString(R.string.mofcartminimumdeliveryamount, CoreUtils.priceFormat(getActivity(), shoppingCartOrder.getTotal().getCurrency(), String.valueOf(selectedMethod.getDeliveryMinimum()))), NotificationType.ERROR);
                } else {
                    // The open-status check is asynchronous; checkout starts only from its success
                    // callback.
                    checkMerchantStatus();
                }
            }
        } else if (v.getId() == R.id.merchantLocationLayout && selectedMerchant != null) {
            // The default target is the merchant detail screen; EVENT and CINEMA carts replace
            // this intent below.
            Intent intent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL.getActionString());
            intent.putExtra("id", selectedMerchant.getId());
            if (shoppingCartOrder.getMerchantType() != null) { 
                if (MerchantTypeEnum.EVENT.equals(shoppingCartOrder.getMerchantType())) {
					// Film vouchers (event category Film, subcategory Voucher, compared
					// case-insensitively) open the cinema list with the EventVoucher flag. Before
					// getEvent has returned, event is null and the event detail screen opens
					// instead.
					if(event!=null && event.getSubCategory().equalsIgnoreCase("Voucher") && event.getCategory().equalsIgnoreCase("Film")){
                	intent=new Intent(IntentEnum.ACTION_CINEMA_LIST.getActionString());
					intent.putExtra("EventVoucher", true);
					}else{
						intent = new Intent(IntentEnum.ACTION_EVENT_MERCHANT_DETAIL.getActionString());
						// The event id is taken from the first order item of the cart.
						intent.putExtra(
								"eventId",
								shoppingCartOrder.getOrderItems().get(0)
										.getEventId());
					}
                } else if (MerchantTypeEnum.CINEMA.equals(shoppingCartOrder.getMerchantType())) {
                    intent = new Intent(IntentEnum.ACTION_CINEMA_MERCHANT_DETAIL.getActionString());
                    intent.putExtra("id", selectedMerchant.getId());
                }
                // Any non-null merchant type is passed on to whichever intent was chosen, while a
                // cart without a type is sent as SHOP.
                intent.putExtra("merchantType", shoppingCartOrder.getMerchantType());
            } else {
                intent.putExtra("merchantType", MerchantTypeEnum.SHOP);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("allowToAddBackStack", false);
            ((FragmentChangeListener) getActivity()).changeFragment(intent);
        }
    }

    /**
     * Resets the checkout singleton before configuring it so nothing set during an earlier
     * checkout carries over. TB and EVENT carts get their own order types, and every other
     * merchant type is checked out as MY_ORDER.
     */
    private void startCheckout() {
        CheckoutManager.resetCheckoutManager();
        if (MerchantTypeEnum.TB.equals(shoppingCartOrder.getMerchantType())) {
            CheckoutManager.getInstance().setOrderType(CheckoutOrderType.TB);
        } else if (MerchantTypeEnum.EVENT.equals(shoppingCartOrder.getMerchantType())) {
            CheckoutManager.getInstance().setOrderType(CheckoutOrderType.EVENT);
            CheckoutManager.getInstance().setEventFromBasket(true);
        } else {
            CheckoutManager.getInstance().setOrderType(CheckoutOrderType.MY_ORDER);
        }
        CheckoutManager.getInstance().setShoppingCart(shoppingCartOrder);
        // The merchant, the analytics event and the order messages are set only when the merchant
        // detail has loaded; checkout starts in either case.
        if (selectedMerchant != null) {
            CheckoutManager.getInstance().setSelectedMerchant(selectedMerchant);
            GAHelper.logEvent(AnalyticsEventCategory.ORDER.getName(), AnalyticsEventAction.PREPARE.getName(), selectedMerchant.getName(),
                    getActivity());

            if (selectedMerchant.getExtraInfo() != null) {

                // The pre-order message is set only when non-empty, whereas the post-order message
                // is passed as it is, even when empty or null.
                if (!TextUtils.isEmpty(selectedMerchant.getExtraInfo().getPreOrderMessage())) {
                    CheckoutManager.getInstance().setPreOrderMessage(selectedMerchant.getExtraInfo().getPreOrderMessage());
                }
                CheckoutManager.getInstance().setPostOrderMessage(selectedMerchant.getExtraInfo().getPostOrderMessage());
            }
        }
        CheckoutManager.getInstance().startCheckout(getActivity());

    }

    /**
     * Asks the server whether the merchant is open before checkout. TB merchants are looked up
     * through the restaurant detail endpoint with the location service's fixed latitude and
     * longitude, and the open flag in the detail's extra info is read. Other merchants use the
     * shop status endpoint. A closed merchant gets an error message, an open one starts checkout,
     * and every callback hides the loading view first.
     */
    private void checkMerchantStatus() {
        showLoadingView(true);
        if (MerchantTypeEnum.TB.equals(shoppingCartOrder.getMerchantType())) {
            ApiManager.getInstance().getRestaurantsDAO()
                    .getMerchantDetail(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(),
                            shoppingCartOrder.getMerchantId(), null, new Response.Listener<Merchant>() {
                                @Override
                                public void onResponse(Merchant response) {
                                    showLoadingView(false);
                                    final Boolean isOpen = response.getExtraInfo().isOpen();
                                    if (!isOpen) {
                                        MyOrderStateChangeManager.getInstance().showCustomMessage(getResources().getString(R.string.merchantclosedinfo),
                                                NotificationType.ERROR);
                                    } else {
                                        startCheckout();
                                    }
                                }
                            }, new ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    showLoadingView(false);
                                    MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), NotificationType.ERROR);
                                }
                            }, getActivity());
        } else {
            ApiManager.getInstance().getMerchantDAO().getMerchantShopStatus(shoppingCartOrder.getMerchantId(), new Response.Listener<MerchantStatus>() {
                        @Override
                        public void onResponse(final MerchantStatus response) {
                            showLoadingView(false);
                            // A null status response only hides the loading view; no message is
                            // shown and checkout does not start.
                            if (response != null) {
                                if (!response.isOpen()) {
                                    MyOrderStateChangeManager.getInstance().showCustomMessage(getResources().getString(R.string.merchantclosedinfo),
                                            NotificationType.ERROR);
                                } else {
                                    startCheckout();
                                }
                            }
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

    /**
     * Fetches the cart; the meaning of the true argument rests with the basket DAO. A response
     * arriving after the fragment has detached (getActivity() returns null) is dropped. A non-null
     * order is stored, its currency adopted and the order published to the state manager, after
     * which the header and the fulfillment label are redrawn. A null order only hides the loading
     * view, and errors go to the shared errorListener.
     */
    public void getShoppingCart() {
        ApiManager.getInstance().getBasketDAO().getShoppingCart(true, new Response.Listener<Order>() {
            @Override
            public void onResponse(Order response) {
                if (getActivity() != null) {
                    if (response != null) {
                        shoppingCartOrder = response;
                        // Takes the currency from the cart total, or null when the cart has no
                        // total; formatting the delivery cost depends on it.
                        currencyCode = shoppingCartOrder != null && shoppingCartOrder.getTotal() != null ? shoppingCartOrder.getTotal().getCurrency()
                                : null;
                        // The item rows, fulfillment list and totals are not redrawn here;
                        // updateBasket() does that when onStateChange receives EVENT_UPDATE_ORDER.
                        MyOrderStateChangeManager.getInstance().updateCurrentOrder(shoppingCartOrder);
                        setLocationData();
                        updateFilfillmentMethodView();
                    }
                    showLoadingView(false);
                }
            }

        }, errorListener, getActivity());
    }

    /**
     * Sends the new absolute quantity, not a difference. responseListener then refetches the cart,
     * and errorListener reports failures. This overload is separate from the no-argument
     * updateBasket(), which only redraws.
     */
    private void updateBasket(final OrderItem orderItem, final int quantity) {
        ApiManager.getInstance().getBasketDAO().updateQuantity(orderItem, quantity, responseListener, errorListener, getActivity());
    }

    /**
     * Each row is preceded by a divider. The row's plain tag holds the method, which
     * fulFillmentClickListener reads, and its index is stored under the fulfillment_key tag. Null
     * methods add nothing, not even a divider.
     */
    private void addFullFillmentMethodToView(final FulfillmentMethod fulFillmentMethod, final int position) {
        if (fulFillmentMethod != null) {
            listFulFill.addView(getDividerView());
            final LinearLayout convertView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fulfillmen_list, null);
            final TextView txtMethod = (TextView) convertView.findViewById(R.id.txtDelivery);
            txtMethod.setText(fulFillmentMethod.getLabel());
            convertView.setTag(fulFillmentMethod);
            convertView.setTag(R.string.fulfillment_key, position);
            convertView.setOnClickListener(fulFillmentClickListener);
            listFulFill.addView(convertView);
        }
    }

    /**
     * Rebuilds the item list from scratch: drawables of the old rows are unbound and the views
     * removed before one SwipeView per item is added, each after a divider. Every row is tagged
     * with its OrderItem, which both the swipe listener and the detail click listener read back.
     */
    private void loadOrderItems(final List<OrderItem> orderItems, final LinearLayout parentView) {
        HoricaUtils.unbindDrawables(parentView);
        parentView.removeAllViewsInLayout();
        for (final OrderItem orderItem : orderItems) {
            final SwipeView swipeView = (SwipeView) LayoutInflater.from(getActivity()).inflate(R.layout.basket_list, null);
            swipeView.setTag(orderItem);
            loadOrderItem(swipeView, orderItem);
            swipeView.setSwipeViewListener(baseSwipeListener);
            swipeView.setOnClickListener(showProductDetailClickListener);
            parentView.addView(getDividerView());
            parentView.addView(swipeView);
        }
        // Posting to the parent runs the invalidate on the UI thread 5000 ms later.
        parentView.postDelayed(new Runnable() {

            @Override
            public void run() {
                parentView.invalidate();

            }
        }, 5000);
        parentView.setVisibility(View.VISIBLE);
    }

    /**
     * Joins the names of the chosen option values with bare commas, skipping null options and
     * options without a value. For example, values Large and Extra cheese give "Large,Extra
     * cheese". A null item or null option list gives an empty string, and the caller then hides
     * the options line.
     */
    private String getProductOptionsForOrderItem(final OrderItem orderItem) {
        final StringBuilder sb = new StringBuilder();
        if (orderItem != null && orderItem.getOptions() != null) {
            final Iterator<ProductOption> iterator = orderItem.getOptions().iterator();
            while (iterator.hasNext()) {
                final ProductOption option = iterator.next();
                if (option != null) {
                    final ProductOptionValue productOptionValue = option.getValue();
                    if (productOptionValue != null) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(productOptionValue.getName());
                    }
                }
            }
        }
        return sb.toString();
    }

    private void loadOrderItem(final View view, final OrderItem orderItem) {
        final ImageView imgProduct = (ImageView) view.findViewById(R.id.merchantProductImg);
        final TextView txtProductTitle = (TextView) view.findViewById(R.id.merchantProductTitle);
        final TextView txtProductPrice = (TextView) view.findViewById(R.id.merchantProductPrice);
        final TextView txtProductCounter = (TextView) view.findViewById(R.id.merchantCounter);
        final TextView txtProductOffer = (TextView) view.findViewById(R.id.merchantProductOfferPrice);
        final TextView txtProductOption = (TextView) view.findViewById(R.id.merchantProductOptions);
        // The quantity shown here is the value the swipe listener later adds one to or subtracts
        // one from.
        txtProductCounter.setText(String.valueOf(orderItem.getQuantity()));

        final String productOptions = getProductOptionsForOrderItem(orderItem);
        if (!TextUtils.isEmpty(productOptions)) {
            txtProductOption.setVisibility(View.VISIBLE);
            txtProductOption.setText(productOptions);
        } else {
            txtProductOption.setVisibility(View.GONE);
            // Without an options line, the title is centred vertically in its row.
            txtProductTitle.setGravity(Gravity.CENTER_VERTICAL);
        }
        txtProductTitle.setText(orderItem.getName());
		Price salePrice = orderItem.getSalePrice();

		Price discountPrice = orderItem.getDiscountPrice();
		// The offer helper runs only for a positive discount amount. The price view is then set
		// from the sale price whenever one exists, after the helper has run.
		if (discountPrice != null && discountPrice.getAmount() > 0) {
			HoricaUtils.setOfferPriceOrderItem(getActivity(), orderItem,
					txtProductOffer, txtProductPrice);
		}
			if (salePrice != null) {
                // The amount is rounded by CoreUtils.roundNumber and then formatted in the sale
                // price's own currency, not in currencyCode.
                final String value = CoreUtils.roundNumber(salePrice.getAmount());
			txtProductPrice.setText(CoreUtils.priceFormat(getActivity(),
					salePrice.getCurrency(),
                        value));
			}
        final Product orderItemProduct = orderItem.getProduct();
        if (orderItemProduct != null) {
            final List<Media> productMedia = orderItemProduct.getMedias();
            // Only the first media URL is loaded, with the placeholder as fallback. When the
            // product has no media the placeholder is set directly. A null product, or a first
            // media with an empty URL, leaves the image as inflated.
            if (productMedia != null && productMedia.size() != 0) {
                final Media media = productMedia.get(0);
                if (!TextUtils.isEmpty(media.getUrl())) {
                    ImageLoader.getInstance(getActivity()).displayImage(media.getUrl(), imgProduct, iconPlaceHolderImageResourceId);
                }
            } else {
                imgProduct.setImageResource(iconPlaceHolderImageResourceId);
            }
        }
    }

    /**
     * Placeholder for product and merchant images. It starts as the generic category icon, and
     * updateBasketProducts swaps in the merchant type's icon whenever HoricaUtils returns a
     * positive resource id.
     */
    private int iconPlaceHolderImageResourceId = R.drawable.new_category_icon;

    /**
     * Builds a new view on each call, because a view can belong to only one parent. It spans the
     * full width, and its height comes from the divider_height dimension.
     */
    private View getDividerView() {
        final View divider = new View(getActivity());
        divider.setBackgroundColor(getActivity().getResources().getColor(R.color.divider_view_color));
        divider.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.divider_height)));
        return divider;
    }

    /**
     * Full redraw from shoppingCartOrder. For a cart, it fetches the merchant detail if needed,
     * lays out the fulfillment picker by method count, redraws the items and totals, and loads the
     * event for EVENT carts. For a null cart it clears the picker, items, discount and header, and
     * sets the total to 0. The terms text is rebuilt in both cases.
     */
    private void updateBasket() {
        updateFilfillmentMethodView();
        if (shoppingCartOrder != null) {
            getMerchantDetails(shoppingCartOrder);
            List<FulfillmentMethod> listFulFillment = shoppingCartOrder.getFulfillmentMethods();
            if (listFulFillment == null) {
                listFulFillment = new ArrayList<FulfillmentMethod>();
            }
            // With exactly one method the picker stays hidden and that method is chosen
            // automatically. The null check keeps each redraw from posting the same selection
            // again, since every selection triggers a cart reload.
            if (listFulFillment.size() == 1) {
                deliveryLayout.setVisibility(View.GONE);
                if (ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod() == null) {
                    selectFulfillmentMethod(listFulFillment.get(0));
                }
            } else if (listFulFillment.size() > 0) {
                listFulFill.removeAllViews();
                for (int i = 0; i < listFulFillment.size(); i++) {
                    addFullFillmentMethodToView(listFulFillment.get(i), i);
                }

                // Refreshing after the rows are rebuilt keeps the label and the indicator level in
                // step with the picker.
                updateFilfillmentMethodView();
                txtDeliveryMethod.setVisibility(View.VISIBLE);
                txtDeliverTitle.setVisibility(View.VISIBLE);
                deliveryLayout.setVisibility(View.VISIBLE);
            } else {
                // A null or empty method list hides the picker completely.
                deliveryLayout.setVisibility(View.GONE);
            }
            updateFilfillmentMethodView();
            updateBasketProducts();
			// Does nothing unless the cart's merchant type is EVENT.
			getEvent();
        } else {
            deliveryLayout.setVisibility(View.GONE);
            HoricaUtils.unbindDrawables(productLayout);
            productLayout.removeAllViewsInLayout();
            discountLayout.setVisibility(View.GONE);
            // An empty basket shows 0 through numberFormat, which carries no currency.
            txtTotalAmount.setText(CoreUtils.numberFormat(getActivity(), "0"));
            merchantTitleLayout.setVisibility(View.GONE);
            merchantLocationLayout.setVisibility(View.GONE);
        }
        setMerchantTerms();
    }

	/**
	 * For EVENT carts, loads the event by the cart location's id and the location service's fixed
	 * coordinates into the event field, where the header and item taps read it. On error a message
	 * is shown and event keeps its previous value.
	 */
	private void getEvent() {
		if (MerchantTypeEnum.EVENT.equals(shoppingCartOrder.getMerchantType())) {
			showLoadingView(true);
			ApiManager
					.getInstance()
					.getEventsDAO()
					.getEventsById(
							shoppingCartOrder.getLocation().getId(),
							CoreUtils.getLocationService()
									.getNL_LATITUDE(),
							CoreUtils.getLocationService()
									.getNL_LONGITUDE(),
							new Response.Listener<Event>() {

								@Override
								public void onResponse(Event response) {
									event = response;
									showLoadingView(false);

								}
							}, new ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									MyOrderStateChangeManager.getInstance()
											.showCustomMessage(
													error.getMessage(),
													NotificationType.ERROR);
									showLoadingView(false);
								}
							}, getActivity());

		}
	}

    /**
     * Draws the item rows, the total and the discount. An empty item list hides the cost row
     * through selectFulfillmentMethod(null) and forgets the merchant, so the next non-empty cart
     * triggers a fresh merchant detail request.
     */
    private void updateBasketProducts() {
        if (shoppingCartOrder != null) {
            final List<OrderItem> orderItems = shoppingCartOrder.getOrderItems();
            if (orderItems == null || orderItems.size() == 0) {
                selectFulfillmentMethod(null);
                selectedMerchant = null;
            }

            if (orderItems != null && orderItems.size() > 0) {
                // getMerchantTypeId must hold a decimal integer string, or Integer.parseInt throws
                // NumberFormatException.
                final int id = HoricaUtils.getListImagePlaceHolder(Integer.parseInt(shoppingCartOrder.getMerchantTypeId()), getActivity());
                if (id > 0) {
                    iconPlaceHolderImageResourceId = id;
                }
                loadOrderItems(orderItems, productLayout);
            } else {
                productLayout.removeAllViews();
            }
            updateTotalPriceAsPerFullFillmentSelection();

            // The discount row appears for any nonzero discount, including a negative one,
            // formatted in the discount's own currency.
            if (shoppingCartOrder.getTotalDiscount() != null && shoppingCartOrder.getTotalDiscount().getAmount() != 0) {
                discountLayout.setVisibility(View.VISIBLE);
                txtTotalDiscount.setText(CoreUtils.priceFormat(getActivity(), shoppingCartOrder.getTotalDiscount().getCurrency(),
                        CoreUtils.roundNumber(shoppingCartOrder.getTotalDiscount().getAmount())));
            } else {
                discountLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the server's cart total and stores it in totalAmount for the checkout minimum check;
     * the shipping cost is not added here. The cost row label reads delivery cost for TB carts and
     * service cost for all other types.
     */
    private void updateTotalPriceAsPerFullFillmentSelection() {
        if (shoppingCartOrder != null) {
            final Price totalPrice = shoppingCartOrder.getTotal();
            if (totalPrice != null) {
                totalAmount = totalPrice.getAmount();
                txtTotalAmount.setText(CoreUtils.priceFormat(getActivity(), totalPrice.getCurrency(), CoreUtils.roundNumber(totalAmount)));
            } else {
                txtTotalAmount.setText(CoreUtils.numberFormat(getActivity(), "0"));
            }

            if (shoppingCartOrder.getMerchantType() != null && MerchantTypeEnum.TB.equals(shoppingCartOrder.getMerchantType())) {
                deliveryCostLabel.setText(getResources().getText(R.string.deliverycost));

            } else {
                deliveryCostLabel.setText(getResources().getText(R.string.servicecost));

            }
        }
    }

    /**
     * The parameter shadows the field of the same name. A request is made only when the cart names
     * a merchant that differs from the one already loaded. For example, a loaded merchant "12"
     * with cart merchant "12" sends nothing, while cart merchant "15" fetches again. On success
     * the merchant is stored, and the terms text and header are redrawn if the fragment is still
     * attached.
     */
    private void getMerchantDetails(final Order shoppingCartOrder) {
        if (shoppingCartOrder != null) {
            setMerchantTerms();
            if (!TextUtils.isEmpty(shoppingCartOrder.getMerchantId())
                    && (selectedMerchant == null || !selectedMerchant.getId().equals(shoppingCartOrder.getMerchantId()))) {
                try {
                    showLoadingView(true);

                    // TB merchants use the restaurant detail endpoint with the fixed coordinates;
                    // all others use the merchant DAO, with flag arguments whose meaning lies in
                    // that DAO.
                    if (MerchantTypeEnum.TB.equals(shoppingCartOrder.getMerchantType())) {
                        ApiManager
                                .getInstance()
                                .getRestaurantsDAO()
                                .getMerchantDetail(CoreUtils.getLocationService().getNL_LATITUDE(),
                                        CoreUtils.getLocationService().getNL_LONGITUDE(), shoppingCartOrder.getMerchantId(), null,
                                        new Response.Listener<Merchant>() {
                                            @Override
                                            public void onResponse(final Merchant response) {
                                                showLoadingView(false);
                                                selectedMerchant = response;
                                                if (getActivity() != null) {
                                                    initViewData();
                                                }
                                            }

                                        }, new ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        showLoadingView(false);
                                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                                NotificationType.ERROR);
                                    }
                                }, getActivity());
                    } else {
                        ApiManager
                                .getInstance()
                                .getMerchantDAO()
                                .getMerchantDetail(shoppingCartOrder.getMerchantId(), false, false, new Response.Listener<Merchant>() {
                                            @Override
                                            public void onResponse(final Merchant response) {
                                                showLoadingView(false);
                                                selectedMerchant = response;
                                                if (getActivity() != null) {
                                                    initViewData();
                                                }
                                            }
                                        },

                                        new ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                showLoadingView(false);
                                                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                                        NotificationType.ERROR);
                                            }
                                        }, getActivity(), null);
                    }
                } catch (final NumberFormatException e) {
                    MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.merchantnotfound), NotificationType.ERROR);
                    // invalid merchantId
                }
            }
        }
    }

    /**
     * Redraws the parts of the screen that depend on the merchant once its detail has arrived.
     */
    private void initViewData() {
        setMerchantTerms();
        setLocationData();
    }

    /**
     * Draws the header from the cart's location object, not from selectedMerchant. An empty
     * address leaves whatever text the view already held. The closed label is visible only when
     * the location reports not open.
     */
    private void setLocationData() {
        if (shoppingCartOrder != null && shoppingCartOrder.getLocation() != null) {
            merchantTitleLayout.setVisibility(View.VISIBLE);
            merchantLocationLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(shoppingCartOrder.getLocation().getImageUrl()) && getActivity() != null) {
                ImageLoader.getInstance(getActivity())
                        .displayImage(shoppingCartOrder.getLocation().getImageUrl(), imgMerchantSmall, iconPlaceHolderImageResourceId);
            } else {
                imgMerchantSmall.setImageResource(iconPlaceHolderImageResourceId);
            }
            txtMerchantName.setText(shoppingCartOrder.getLocation().getName());
            if (!TextUtils.isEmpty(shoppingCartOrder.getLocation().getAddress())) {
                txtMerchantAddress.setText(shoppingCartOrder.getLocation().getAddress());
            }

            if (shoppingCartOrder.getLocation().isOpen()) {
                labelMerchantStatus.setVisibility(View.GONE);
            } else {
                labelMerchantStatus.setVisibility(View.VISIBLE);
            }

        } else {
            merchantTitleLayout.setVisibility(View.GONE);
            merchantLocationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStateChange(final MyOrderState state, final int eventType) {
        // An order update takes the order held in the state and redraws it without a request. A
        // forced basket update reloads the cart from the server.
        switch (eventType) {
            case MyOrderStateChangeManager.EVENT_UPDATE_ORDER:
                shoppingCartOrder = state.getCurrentOrder();
                updateBasket();
                break;

            case MyOrderStateChangeManager.FORCE_UPDATE_BASKET:
                getShoppingCart();
                break;
            default:
                break;
        }
    }

    /**
     * Shared success callback for fulfillment selection and quantity changes. It ignores the
     * returned order and refetches the cart, and that fetch's callback hides the loading view.
     */
    private final Listener<Order> responseListener = new Response.Listener<Order>() {

        @Override
        public void onResponse(final Order response) {
            setLocationData();
            getShoppingCart();
        }
    };

    /**
     * Shared failure callback: it hides the loading view and shows the Volley error message as an
     * error notification.
     */
    private final ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(final VolleyError error) {
            showLoadingView(false);
            MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), NotificationType.ERROR);
        }
    };

    /**
     * Syncs the delivery-method label with the DAO's current selection, showing the
     * selectfulfillment placeholder when nothing is chosen. It shows the cost row only for a
     * positive shipping cost and sets the indicator to match the list's visibility. 10000 is the
     * top of the Android drawable level range, so the rotate drawable is at its full angle while
     * the list is open. It ends by refreshing the total.
     */
    private void updateFilfillmentMethodView() {
        final FulfillmentMethod selectedMethod = ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod();
        if (selectedMethod == null) {
            txtDeliveryMethod.setText(R.string.selectfulfillment);
            fulfillmentCostLayout.setVisibility(View.GONE);
        } else {
            double m_deliveryPrice= ApiManager.getInstance().getBasketDAO().getShippingCost();
            if (m_deliveryPrice >0) { 
            deliveryCost.setText(CoreUtils.priceFormat(getActivity(), currencyCode, "" + m_deliveryPrice));
            fulfillmentCostLayout.setVisibility(View.VISIBLE);
            } else { 
                fulfillmentCostLayout.setVisibility(View.GONE);
            }

            txtDeliveryMethod.setText(selectedMethod.getLabel());
            txtDeliveryMethod.setTextColor(getResources().getColor(R.color.secondory_color));
        }
        if (listFulFill.getVisibility() == View.VISIBLE) {
            mRotateDrawable.setLevel(10000);
        } else {
            mRotateDrawable.setLevel(0);
        }
        updateTotalPriceAsPerFullFillmentSelection();
    }

    /**
     * Reads the method from the tapped row's plain tag, set in addFullFillmentMethodToView.
     */
    private final OnClickListener fulFillmentClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            final FulfillmentMethod selectedFulfillmentMethod = (FulfillmentMethod) v.getTag();
            if (selectedFulfillmentMethod != null) {
                selectFulfillmentMethod(selectedFulfillmentMethod);
            }
        }
    };

    /**
     * Closing a row swipe from the right adds one and from the left removes one, based on the
     * quantity the row was drawn with; for example, 2 becomes 3 or 1. The loading view stays up
     * until the refetched cart arrives.
     */
    private final BaseSwipeViewListener baseSwipeListener = new BaseSwipeViewListener() {

        @Override
        public void onClosed(final boolean fromRight, final View view) {
            final OrderItem orderItem = (OrderItem) view.getTag();
            if (orderItem != null) {
                showLoadingView(true);
                if (fromRight) {
                    updateBasket(orderItem, orderItem.getQuantity() + 1);
                } else {
                    updateBasket(orderItem, orderItem.getQuantity() - 1);
                }
            }
        }
    };

    /**
     * Opens the detail screen for a tapped item. Routing by merchant type happens only when the
     * merchant detail has loaded and the cart has a type; otherwise the generic product detail
     * opens. Items without a product do nothing.
     */
    private final OnClickListener showProductDetailClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            final OrderItem orderItem = (OrderItem) v.getTag();
            final Product productItem = orderItem.getProduct();
            if (productItem != null) {
                if (selectedMerchant != null && shoppingCartOrder.getMerchantType() != null) {
                    switch (shoppingCartOrder.getMerchantType()) {
                        case EVENT:
						{
							// Film vouchers open the cinema list, and other events open the event
							// details. Both intents carry the item's event id and the product's
							// category id under the stcEventPerformanceObj key.
							Intent intent;
							// check whether it is event voucher or not
							if (event!=null&& event.getSubCategory().equalsIgnoreCase(
									"Voucher")
									&& event.getCategory().equalsIgnoreCase(
											"Film")) {
										intent = new Intent(
												IntentEnum.ACTION_CINEMA_LIST
														.getActionString());
										intent.putExtra(
												"EventVoucher",
												true);
							} else {

						    intent = new Intent(
								IntentEnum.ACTION_EVENT_DETAILS
										.getActionString());
							}
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									intent.putExtra("id",
											orderItem.getEventId());

									intent.putExtra(
											"stcEventPerformanceObj",
											orderItem.getProduct()
													.getCategoryId());
									((FragmentChangeListener) getActivity()).changeFragment(intent);
                                break;
                        }
                        case CINEMA:
						{ 
							// Cinema items first look up the product's categories. The parent id
							// of the first category returned is added to the intent when the list
							// is non-empty, and the screen still opens without it. A failed lookup
							// only shows the error message.
							ApiManager
									.getInstance()
									.getCatalogDAO()
									.getCategoryByProductId(
											orderItem.getProductId(),
											new Response.Listener<CategoryResponse>() {

												@Override
												public void onResponse(
														 CategoryResponse response) { 
													Intent intent = new Intent(
															IntentEnum.ACTION_CINEMA_ITEM
																	.getActionString());
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent.putExtra(
															"order_item_object",
															orderItem);

													if (response != null
															&& response.getCategories() != null
															&& response
																	.getCategories()
																	.size() > 0) {
														intent.putExtra(
																"parent_id",
																response.getCategories()
																		.get(0)
																		.getParentId());
													}
													intent.putExtra(
															"id",
															productItem
																	.getId());
													intent.putExtra(
															"merchantTypeId",
															shoppingCartOrder
																	.getMerchantTypeId());
													intent.putExtra(
															"merchantType",
															shoppingCartOrder
																	.getMerchantType());
													intent.putExtra(
															"merchantObject",
															selectedMerchant);
													((FragmentChangeListener) getActivity()).changeFragment(intent);
                                                }
                                            }, new ErrorListener() {

                                                @Override
                                                public void onErrorResponse(
                                                        final VolleyError error) {
                                                    MyOrderStateChangeManager
                                                            .getInstance()
                                                            .showCustomMessage(
                                                                    error.getMessage(),
                                                                    NotificationType.ERROR);
                                                }
                                            }, getActivity());
                                break;
						}
                        default:
                            showProductDetails(productItem, orderItem);
                            break;
                    }
                } else {
                    showProductDetails(productItem, orderItem);
                }
            }
        }
    };

    /**
     * Opens the generic product detail, passing the merchant type id parsed as an int and the
     * matching placeholder image id. Both parses need a numeric merchantTypeId.
     */
    private void showProductDetails(final Product productItem, final OrderItem orderItem) {
        final Intent intent = new Intent(IntentEnum.ACTION_PRODUCT_DETAILS.getActionString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("productObject", productItem);
        intent.putExtra("merchantType", shoppingCartOrder.getMerchantType());
        intent.putExtra("merchantId", shoppingCartOrder.getMerchantId());
        intent.putExtra("merchantTypeId", Integer.parseInt(shoppingCartOrder.getMerchantTypeId()));
        intent.putExtra("order_item_object", orderItem);
        intent.putExtra("imageID", HoricaUtils.getListImagePlaceHolder(Integer.parseInt(shoppingCartOrder.getMerchantTypeId()), getActivity()));
        ((FragmentChangeListener) getActivity()).changeFragment(intent);
    }

    /**
     * Rebuilds the merchant terms line. It scans the merchant's static infos for
     * general-conditions and returns URLs; the last entry of each type wins. The URLs are stored
     * as tags on the text view, and the spans read them back on click. The sentence offers both
     * links, one link, or, when neither exists, a generic more-info text linked to a URL built
     * from the user preferences.
     */
    private void setMerchantTerms() {
        String termsLink = null;
        String returnLink = null;

        if (selectedMerchant != null && selectedMerchant.getStaticInfos() != null && selectedMerchant.getStaticInfos().size() > 0) {
            final List<StaticInfo> staticInfo = selectedMerchant.getStaticInfos();

            for (final StaticInfo info : staticInfo) {
                if (info.getType() == StaticInfoType.GENERAL_CONDITIONS) {
                    termsLink = info.getContentUrl();
                    merchantTermsText.setTag(R.string.termslink, termsLink);
                } else if (info.getType() == StaticInfoType.RETURNS_AND_COMPLAINTS) {
                    returnLink = info.getContentUrl();
                    merchantTermsText.setTag(R.string.returnlink, returnLink);
                }
            }

        }
        // LinkMovementMethod is needed for the ClickableSpans in this text to receive taps.
        merchantTermsText.setVisibility(View.VISIBLE);
        merchantTermsText.setMovementMethod(LinkMovementMethod.getInstance());

        final ClickableSpan termSpan = new ClickableSpan() {
            @Override
            public void onClick(final View textView) {
                final CustomTermsDialogFragment fragment = new CustomTermsDialogFragment();
                final Bundle args = new Bundle();
                args.putString("stringText", getResources().getString(R.string.termslink));
                // The URL is read from the view's tag at click time, so the span always opens the
                // link stored by the latest call.
                args.putString("URL", (textView.getTag(R.string.termslink)).toString());
                if (selectedMerchant != null) {
                    final List<Media> merchantMedias = selectedMerchant.getMedias();
                    if (merchantMedias != null) {
                        for (final Media media : merchantMedias) {
                            // Passes the first merchant media titled logo (case-insensitive) to
                            // the dialog.
                            if ("logo".equalsIgnoreCase(media.getTitle())) {
                                args.putString("media", media.getUrl());
                                break;
                            }
                        }
                    }
                }
                fragment.setArguments(args);
                fragment.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        };
        final ClickableSpan returnSpan = new ClickableSpan() {
            @Override
            public void onClick(final View textView) {
                final CustomTermsDialogFragment fragment = new CustomTermsDialogFragment();
                final Bundle args = new Bundle();
                args.putString("stringText", getResources().getString(R.string.returnlink));
                args.putString("URL", (textView.getTag(R.string.returnlink)).toString());
                fragment.setArguments(args);
                fragment.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        };

        final SpannableStringBuilder sb = new SpannableStringBuilder();
        String text;
        if (!TextUtils.isEmpty(termsLink) && !TextUtils.isEmpty(returnLink)) {
            text = getResources().getString(R.string.termstextwithtwolink, getResources().getString(R.string.termslink),
                    getResources().getString(R.string.returnlink));
            String linktext = getResources().getString(R.string.termslink);
            sb.append(text);
            // Each span covers the first occurrence of its link word in the formatted sentence.
            // For example, with the text "See Terms and Returns" and the link word "Terms",
            // indexOf gives 4 and the span covers 4 to 9.
            sb.setSpan(termSpan, text.indexOf(linktext), text.indexOf(linktext) + linktext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            linktext = getResources().getString(R.string.returnlink);
            sb.setSpan(returnSpan, text.indexOf(linktext), text.indexOf(linktext) + linktext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else if (!TextUtils.isEmpty(returnLink)) {
            text = getResources().getString(R.string.termstextwithonelink,
                    getResources().getString(R.string.returnlink));
            sb.append(text);
            final String linktext = getResources().getString(R.string.returnlink);
            sb.setSpan(returnSpan, text.indexOf(linktext), text.indexOf(linktext) + linktext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else if (!TextUtils.isEmpty(termsLink)) {
            text = getResources().getString(R.string.termstextwithonelink,
                    getResources().getString(R.string.termslink));
            sb.append(text);
            final String linktext = getResources().getString(R.string.termslink);
            sb.setSpan(termSpan, text.indexOf(linktext), text.indexOf(linktext) + linktext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            // The fallback link is the configured environment base URL with the static-info path
            // appended, and the whole sentence becomes clickable.
            final SharedPreferences preference = ApiManager.getInstance().getUserPrefSharedPreference();
            // This default base URL is used when the environmentName preference has not been
            // stored.
            final String envtName = preference.getString("environmentName", "https://api.ordering.example/api/v1/");
            termsLink = envtName + "static-info-server/our-merchants";
            text = getResources().getString(R.string.moreinfomerchant);
            sb.append(text);
            merchantTermsText.setTag(R.string.termslink, termsLink);
            sb.setSpan(termSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        merchantTermsText.setText(sb);
    }
}
