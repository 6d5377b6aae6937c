/*
 * Shows a merchant's offer tab: static offers first, each followed by a spacer, then every product
 * on offer, gathered from nested categories and the top-level product list, each as a swipeable
 * row followed by a divider. Tapping a row's add button or finishing a swipe to the right adds the
 * product to the basket, or opens the product details when the product has options; a swipe to the
 * left removes one unit. The listeners record the product and the triggering view in shared
 * fields, so the response callback can redraw just that row before handing the returned order to
 * the order-state manager. While attached, the layout listens to order state and rebuilds the
 * whole tab on each order update.
 */
package com.mividex.horica.merchant;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Offer;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.Product;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.widget.swipe.BaseSwipeViewListener;
import com.mividex.core.widget.swipe.SwipeView;
import com.mividex.horica.R;
import com.mividex.horica.merchant.offers.StaticOfferDetailsActivity;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.horica.utils.HoricaUtils;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;

/**
 * This view is used to show offer tab for merchant.
 *
 */
public class MerchantOfferLayout extends MerchantDetailLinearLayout implements MyOrderStateChangeListener {
	/**
	 * Holds every row this tab builds; it is emptied at the start of each showMerchantDetails
	 * call, so repeated calls rebuild the tab rather than append to it.
	 */
	private LinearLayout container;
	/**
	 * Null until showMerchantDetails runs; onStateChange checks it before reloading, and
	 * updateBasket passes a null merchant id in that case.
	 */
	private Merchant selectedMerchant = null;
	private Context mContext;
	private int placeHolderImageResourceId;
	/**
	 * Set by whichever listener starts a basket action and read later by the dialog and response
	 * callbacks, so only the latest action is remembered.
	 */
	private Product selectedProduct;
	/**
	 * Each basket action sets one of clickedView and swipedView and clears the other, so
	 * responseListener knows which row to redraw: the add button, whose view_key tag points to its
	 * row, or the swiped row itself.
	 */
	private View clickedView;
	private View swipedView;
	/**
	 * Reused across calls and cleared before each rebuild; it is not deduplicated, so a product
	 * reachable both through a category and through the top-level list gets two rows.
	 */
	private List<Product> offerProducts = new ArrayList<Product>();
	/**
	 * Passed on both to the product detail intent and to BasketUtils.updateBasket.
	 */
	private MerchantType.MerchantTypeEnum merchantTypeEnum = null;

	/**
	 * Constructor that initialize base fields.
	 *
	 * @param context Context.
	 */
	public MerchantOfferLayout(Context context, MerchantType.MerchantTypeEnum merchantTypeEnum, CoreFragment fragment) {
		super(context, fragment);
		this.merchantTypeEnum = merchantTypeEnum;
		mContext = context;
		final LayoutInflater li = LayoutInflater.from(context);
		// Inflates the tab layout into this view and attaches it, so the findViewById call below
		// finds the container inside it.
		li.inflate(R.layout.merchant_offer_tab, this, true);
		container = (LinearLayout) findViewById(R.id.container);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration lasts only while the view is attached; the matching unregister is in
		// onDetachedFromWindow.
		MyOrderStateChangeManager.getInstance().registerListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MyOrderStateChangeManager.getInstance().unRegisterListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see MerchantDetailLinearLayout#showMerchantDetails(Merchant, int)
	 */
	@Override
	public void showMerchantDetails(Merchant selectedMerchant, int placeHolderImageResourceId) {
		super.showMerchantDetails(selectedMerchant, placeHolderImageResourceId);
		this.placeHolderImageResourceId = placeHolderImageResourceId;
		this.selectedMerchant = selectedMerchant;
		// The collected products and the container are both reset before rebuilding, so each call
		// renders only the given merchant's offers and products.
		offerProducts.clear();

		//clear layout
		container.removeAllViews();

		// Static offers are added first, so they appear above the product rows.
		if (selectedMerchant.getOffers() != null && selectedMerchant.getOffers().size() > 0) {
			loadStaticOffer(selectedMerchant.getOffers());
		}

		// Top-level products are listed whether or not the merchant has categories.
		if (selectedMerchant.getCategories() != null) {
			// Each category is walked recursively; updateOfferProduct sets the order in which
			// nested products are collected.
			for (Category cat : selectedMerchant.getCategories()) {
				updateOfferProduct(cat);
			}
		}

		if (selectedMerchant.getProducts() != null && selectedMerchant.getProducts().size() > 0) {
			for (Product prod : selectedMerchant.getProducts()) {
				// Only products accepted by HoricaUtils.isProductOnOffer are collected; a null or
				// empty top-level list adds nothing.
				if (HoricaUtils.isProductOnOffer(prod)) {
					offerProducts.add(prod);
				}
			}
		}
		// Rows are created in collection order: category products first, then top-level products.
		loadOfferProdcuts(offerProducts);
	}

	/**
	 * Iterate product list and add products which are in offer
	 *
	 * @param cat
	 */
	private void updateOfferProduct(Category cat) {

		// Subcategories are visited before the category's own products, so for category A holding
		// product p1 and subcategory B holding p2, the order is p2 then p1.
		if (cat.getSubcategories() != null) {
			for (Category subCategory : cat.getSubcategories()) {
				updateOfferProduct(subCategory);
			}
		}

		if (cat.getProducts() != null) {
			for (Product prod : cat.getProducts()) {
				if (HoricaUtils.isProductOnOffer(prod)) {
					offerProducts.add(prod);
				}
			}
		}

	}

	/**
	 * This method is used to add margin before start of merchant item.
	 *
	 * @return
	 */
	private View getMerchantSpaceView() {
		// A transparent ten_dp spacer placed after each static offer, unlike the coloured divider
		// placed after product rows.
		View horizontalDividerView = new View(mContext);
		horizontalDividerView.setBackgroundColor(getResources().getColor(R.color.transparent));
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.ten_dp));
		horizontalDividerView.setLayoutParams(params);
		return horizontalDividerView;
	}

	/**
	 * This method is used to load offers product in view.
	 *
	 * @param products Product list.
	 */
	private void loadOfferProdcuts(List<Product> products) {
		if (products != null) {
			for (Product product : products) {
				// The row's plain tag holds its product, which the swipe and click listeners read
				// back; the add button inside it gets its own keyed tags in loadProduct.
				SwipeView view = (SwipeView) inflate(mContext, R.layout.child_list_row, null);
				view.setSwipeViewListener(swipeListener);
				loadProduct(view, product);
				view.setTag(product);
				view.setOnClickListener(onClickListener);

				//add view in container and divider view.
				container.addView(view);
				container.addView(getDividerView());
			}
		}
	}

	private void loadProduct(View view, Product product) {
		// Re-read from the basket DAO every time the row is bound, including when responseListener
		// redraws a single row after a basket change.
		final int count = ApiManager.getInstance().getBasketDAO().getQuantityForProduct(product.getId(), selectedMerchant.getId());

		ImageView imgProduct = (ImageView) view.findViewById(R.id.merchantProductImg);
		ImageView imgAddProduct = (ImageView) view.findViewById(R.id.addProductImg);
		TextView txtProductTitle = (TextView) view.findViewById(R.id.merchantProductTitle);
		final TextView txtProductDesc = (TextView) view.findViewById(R.id.merchantProductDescription);
		final TextView txtProductPrice = (TextView) view.findViewById(R.id.merchantProductPrice);
		final TextView txtProductCounter = (TextView) view.findViewById(R.id.merchantCounter);
		final TextView txtProductOfferPrice = (TextView) view.findViewById(R.id.merchantProductOfferPrice);

		HoricaUtils.setProductPrice(product, txtProductPrice, mContext);

		List<Media> productMedia = product.getMedias();
		// Only the first media item is used; if its URL is empty no image is set here, whereas a
		// null or empty media list shows the placeholder.
		if (productMedia != null && productMedia.size() > 0) {
			Media media = productMedia.get(0);
			if (!TextUtils.isEmpty(media.getUrl())) {
				ImageLoader.getInstance(mContext).displayImage(media.getUrl(), imgProduct, placeHolderImageResourceId);
			}
		} else {
			imgProduct.setImageResource(placeHolderImageResourceId);
		}

		// INVISIBLE rather than GONE keeps the counter's space in the row, so the layout does not
		// shift when the count goes from 0 to 1.
		if (count > 0) {
			txtProductCounter.setText("" + count);
			txtProductCounter.setVisibility(View.VISIBLE);
		} else {
			txtProductCounter.setVisibility(View.INVISIBLE);
		}

		txtProductTitle.setText(product.getName());
		txtProductDesc.setText(product.getDescription());
		HoricaUtils.setOfferPrice(mContext, product, txtProductOfferPrice, txtProductPrice);

		// Keyed tags let the click listener find both the product and the row that must be redrawn
		// once the basket update returns.
		imgAddProduct.setTag(R.string.product_key, product);
		imgAddProduct.setTag(R.string.view_key, view);
		imgAddProduct.setOnClickListener(onClickListener);
	}

	/**
	 * If product have options then show option detail screen otherwise update product in order.
	 */
	private void updateProduct() {
		// A product with options is not added directly; it opens the detail screen instead.
		// Otherwise, if the current order belongs to another merchant the user must confirm first,
		// while no order or an order without a merchant id adds straight away.
		if (selectedProduct.getOptions() != null && selectedProduct.getOptions().size() > 0) {
			showDetails(selectedProduct);
		} else {
			Order shoppingCartOrder = MyOrderStateChangeManager.getInstance().getState().getCurrentOrder();
			if (((shoppingCartOrder != null) && (shoppingCartOrder.getMerchantId() != null))) {
				if (!selectedMerchant.getId().equalsIgnoreCase(shoppingCartOrder.getMerchantId())) {
					// dialogListener handles both buttons, but only the positive one acts.
					MOCustomAlertDialog.show(mContext, null, mContext.getString(R.string.warningdifferentmerchant), mContext.getString(R.string.lblcontinue), mContext
							.getString(R.string.cancel), dialogListener, dialogListener);
				} else {
					updateBasket(selectedProduct);
				}
			} else {
				updateBasket(selectedProduct);
			}
		}
	}

	/**
	 * This method is used to show product details.
	 *
	 * @param productItem Product item.
	 */
	private void showDetails(Product productItem) {
		MerchantType type = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(selectedMerchant.getType());
		// The context must implement FragmentChangeListener; otherwise the cast at the end of this
		// method throws ClassCastException.
		Intent intent = new Intent(IntentEnum.ACTION_PRODUCT_DETAILS.getActionString());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("productObject", productItem);
		intent.putExtra("merchantType", merchantTypeEnum);
		intent.putExtra("merchantTypeObject", type);
		intent.putExtra("merchantId", selectedMerchant.getId());
		intent.putExtra("imageID", placeHolderImageResourceId);
		((FragmentChangeListener) mContext).changeFragment(intent);
	}

	/**
	 * This listener is implemented to support offer's product continuous click and Swipe action.
	 */
	private BaseSwipeViewListener swipeListener = new BaseSwipeViewListener() {
		@Override
		public void onClosed(boolean openedToRight, View view) {
			// Runs when a swipe settles. Right takes the same path as the add button; left lowers
			// the first matching order item by one and does nothing when the product is not in the
			// basket.
			swipedView = view;
			clickedView = null;
			selectedProduct = (Product) view.getTag();
			List<OrderItem> orderItems = ApiManager.getInstance().getBasketDAO().getOrderItemByProductId(selectedProduct.getId(), selectedMerchant.getId());
			if (openedToRight) {
				updateProduct();
			} else if (orderItems.size() > 0) {
				fragment.showLoadingView(true);
				OrderItem item = orderItems.get(0);
				// Quantity minus one, so an item with quantity 1 is sent with quantity 0.
				ApiManager.getInstance().getBasketDAO().updateQuantity(item, item.getQuantity() - 1, responseListener, errorListener, getContext());
			}
		}

		@Override
		public boolean canOpen(int position, boolean openToRight, View view) {
			// A swipe may never start on a row without a product tag, may always open to the
			// right, and may open to the left only when the basket already holds this product at
			// this merchant. It also sets selectedProduct as a side effect.
			boolean returnValue = false;
			selectedProduct = (Product) view.getTag();
			if (selectedProduct == null) {
				returnValue = false;
			} else {
				List<OrderItem> orderItems = ApiManager.getInstance().getBasketDAO().getOrderItemByProductId(selectedProduct.getId(), selectedMerchant.getId());
				if (openToRight || orderItems.size() != 0) {
					returnValue = true;
				}
			}
			return returnValue;
		}
	};

	/**
	 * Listener to monitor click on whole offer item.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Three kinds of view share this listener: static offer cards tagged with an Offer,
			// add buttons (ImageView) carrying keyed tags, and product rows tagged with their
			// Product.
			if (view.getTag() instanceof Offer) {
				Intent intent = new Intent(mContext, StaticOfferDetailsActivity.class);
				intent.putExtra("selectedOffer", (Offer) view.getTag());
				intent.putExtra("merchantObject", selectedMerchant);
				mContext.startActivity(intent);
			} else {
				Product product = (Product) view.getTag();
				if (view instanceof ImageView) {
					clickedView = view;
					swipedView = null;
					selectedProduct = (Product) view.getTag(R.string.product_key);
					updateProduct();
				} else {
					if (product != null) {
						showDetails(product);
					}
				}
			}
		}
	};

	/**
	 * Response callback for updating order.
	 */
	private Response.Listener<Order> responseListener = new Response.Listener<Order>() {
		@Override
		public void onResponse(Order response) {
			// Redraws only the row that started the action, using the product kept in
			// selectedProduct, then publishes the new order; a null response triggers a full
			// basket refresh instead.
			fragment.showLoadingView(false);
			if (clickedView != null) {
				loadProduct((View) clickedView.getTag(R.string.view_key), selectedProduct);
			} else if (swipedView != null) {
				loadProduct(swipedView, selectedProduct);
			}
			if (response != null) {
				MyOrderStateChangeManager.getInstance().updateCurrentOrder(response);
			} else {
				MyOrderStateChangeManager.getInstance().forceUpdateBasket();
			}
		}
	};

	/**
	 * Error callback for updating order.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			fragment.showLoadingView(false);
			// The error text comes from the Volley error message, and the basket is refreshed here
			// just as for a null response.
			MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
			MyOrderStateChangeManager.getInstance().forceUpdateBasket();
		}
	};

	/**
	 * Dialog callback if merchantId is not same.
	 */
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the confirm button proceeds: it sends ResetVouchersNotification through the
			// local broadcast manager before adding the product from the other merchant; cancel
			// leaves the basket untouched.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ResetVouchersNotification"));
				updateBasket(selectedProduct);
			}
		}
	};

	/**
	 * This method is used to call order update.
	 *
	 * @param selectedProduct Selected Product.
	 */
	private void updateBasket(Product selectedProduct) {
		// The loading view is hidden again by responseListener or errorListener.
		fragment.showLoadingView(true);
		BasketUtils.updateBasket(selectedProduct, responseListener, errorListener, merchantTypeEnum, selectedMerchant == null ? null : selectedMerchant.getId(), mContext);
	}

	@Override
	public void onStateChange(MyOrderState state, int eventType) {
		// an order update reloads the merchant details
		if (eventType == MyOrderStateChangeManager.EVENT_UPDATE_ORDER) {
			// Updates that arrive before any merchant has been shown are ignored, as are all other
			// event types.
			if (selectedMerchant != null) {
				showMerchantDetails(selectedMerchant, placeHolderImageResourceId);
			}
		}
	}

	/**
	 * This method is used to load static offers which are coming from API.
	 *
	 * @param list
	 */
	private void loadStaticOffer(List<Offer> list) {
		HoricaUtils.unbindDrawables(container);
		if (list != null) {
			for (Offer offer : list) {
				// Each offer card is tagged with its Offer, so the shared click listener opens
				// StaticOfferDetailsActivity for it.
				View view = inflate(mContext, R.layout.view_pager_item_layout, null);
				HoricaUtils.loadMerchant(mContext, view, offer);
				view.setTag(offer);
				view.setOnClickListener(onClickListener);
				container.addView(view);
				container.addView(getMerchantSpaceView());
			}
		}
	}
}
