/*
 * Collects static basket helpers that route product adds and removals through the basket DAO held
 * by ApiManager, and push server cart replies into MyOrderStateChangeManager. An add passes
 * validateProductUpdateBasket, which sends products with options to the detail screen, warns when
 * the cart belongs to another merchant or when a single-product merchant type already has other
 * lines, and otherwise calls updateBasket to raise an existing line or create one. The cart fetch
 * recreates the cart when the server reports it missing. Callers' listeners receive the DAO
 * replies; the helpers keep no state of their own.
 */
package com.mividex.horica.utils;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.MerchantType.MerchantTypeEnum;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.utils.Log;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.horica.R;

import java.util.List;

public final class BasketUtils {

	/**
	 * Matches by id only, ignoring quantity; a null order, a null or empty item list, or a null
	 * item gives false.
	 */
	public static boolean isOrderItemValid(Order order, OrderItem orderItemToValidate) {
		boolean isOrderItemValid = false;
		if (order != null && order.getOrderItems() != null && order.getOrderItems().size() > 0
				&& orderItemToValidate != null) {

			for (OrderItem orderItem : order.getOrderItems()) {

				if (orderItem.getId().equals(orderItemToValidate.getId())) {
					isOrderItemValid = true;
					break;

				}
			}
		}
		return isOrderItemValid;
	}

	/**
	 * Only the first line found for the product at this merchant is raised, so a line at quantity
	 * 2 becomes 3; with no line, a new one is added with quantity 1 and null as the fourth
	 * argument. The analytics event is logged before either request, whether or not the request
	 * succeeds.
	 */
	public static void updateBasket(Product selectedProduct, Listener basketListener, ErrorListener errorListener,
			MerchantTypeEnum merchantTypeEnum, String merchantId, Context mContext) {

		List<OrderItem> orderItem = ApiManager.getInstance().getBasketDAO()
				.getOrderItemByProductId(selectedProduct.getId(), merchantId);

		GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.ADD_PRODUCT.getName(),
				selectedProduct.getName(), mContext.getApplicationContext());
		if (orderItem.size() > 0) {
			OrderItem existingOrder = orderItem.get(0);

			ApiManager.getInstance()
					.getBasketDAO()
					.updateQuantity(existingOrder, existingOrder.getQuantity() + 1, basketListener, errorListener,
							mContext);
		} else {

			ApiManager
					.getInstance()
					.getBasketDAO()
					.addProductToBasket(merchantTypeEnum, selectedProduct, 1, null, basketListener, errorListener,
							mContext, merchantId);
		}
	}

	/**
	 * Passes true as the first argument to the DAO fetch. A non-null reply replaces the current
	 * order in the state manager; a null reply is ignored.
	 */
	public static void getShoppingCart(final Context mContext) {
		ApiManager.getInstance().getBasketDAO()
				.getShoppingCart(true, new Listener<Order>() {
					@Override
					public void onResponse(Order response) {
						if (response != null) {
							MyOrderStateChangeManager.getInstance().updateCurrentOrder(response);

						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A missing cart is recreated
						if ("Cart could not be found".equalsIgnoreCase(error.getMessage()))
							createNewShoppingCart(mContext);
					}
				}, mContext);

	}

	/**
	 * Failures are only logged, so the state manager keeps its previous order.
	 */
	private static void createNewShoppingCart(Context mContext) {
		ApiManager.getInstance().getBasketDAO()
				.resetShoppingCart(new Listener<Order>() {
					@Override
					public void onResponse(Order response) {
						if (response != null) {
							MyOrderStateChangeManager.getInstance().updateCurrentOrder(response);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						com.mividex.core.api.utils.Log.e(BasketUtils.class.getName(),
								"createNewShoppingCart" + error.getMessage());
					}
				}, mContext);
	}

	/**
	 * Adds run the full validation below; removals skip it and lower the first matching line by
	 * one, so quantity 1 is sent as 0, and do nothing when the product has no line.
	 */
	public static void updateBasketWithSwipe(boolean isAdd, Product selectedProduct, Listener basketListener,
			ErrorListener errorListener, OnClickListener onClickListener, CoreFragment fragment,
			MerchantType merchantType, String merchantId, Context mContext) {

		List<OrderItem> orderItem = ApiManager.getInstance().getBasketDAO()
				.getOrderItemByProductId(selectedProduct.getId(), merchantId);

		if (isAdd) {
			validateProductUpdateBasket(selectedProduct, onClickListener, merchantType, fragment, basketListener,
					errorListener, mContext, merchantId);

		} else if (orderItem.size() > 0) {
			if (fragment != null)
				fragment.showLoadingView(true);
			OrderItem existingOrder = orderItem.get(0);
			ApiManager
					.getInstance()
					.getBasketDAO()
					.updateQuantity(existingOrder, existingOrder.getQuantity() - 1, basketListener, errorListener,
							mContext);
		}

	}

	/**
	 * A null context makes the call a no-op. The merchant type falls back to SHOP when none is
	 * given or when fromName throws. With no cart, or a cart without a merchant id, the product
	 * goes straight to updateBasket; otherwise the given merchant id, or the product's own when
	 * the given one is empty, must equal the cart's ignoring case.
	 */
	public static void validateProductUpdateBasket(Product selectedProduct, OnClickListener onClickListener,
			MerchantType merchantType, CoreFragment fragment, Listener aListener, ErrorListener errorListener,
			Context mContext, String merchantId) {
		if (mContext != null) {
			if (selectedProduct.getOptions() != null && selectedProduct.getOptions().size() > 0) {
				showProductDetails(selectedProduct, merchantType, mContext, merchantId);
			} else {
				MerchantTypeEnum merchantTypeEnum = MerchantTypeEnum.SHOP;
				if (merchantType != null) {
					try {
						merchantTypeEnum = MerchantTypeEnum.fromName(merchantType.getType());
					} catch (Exception e) {
						Log.e("BasketUtils", e.getMessage());
					}

				}

				Order shoppingCartOrder = MyOrderStateChangeManager.getInstance().getState().getCurrentOrder();
				if (shoppingCartOrder != null && shoppingCartOrder.getMerchantId() != null) {
					String tempMerchantId = merchantId;
					if (TextUtils.isEmpty(merchantId)) {
						tempMerchantId = selectedProduct.getMerchantId();
					}

					// A different merchant shows an alert whose continue and cancel buttons both
					// call onClickListener, and the basket is left unchanged, so the caller
					// decides what follows.
					if (tempMerchantId.equalsIgnoreCase(shoppingCartOrder.getMerchantId())) {
						if (validateForSingleProductMerchantType(merchantType, onClickListener, mContext,
								selectedProduct, merchantId)) {
							if (fragment != null)
								fragment.showLoadingView(true);
							updateBasket(selectedProduct, aListener, errorListener, merchantTypeEnum, merchantId,
									mContext);

						}
					} else {
						MOCustomAlertDialog.show(mContext, null,
								mContext.getString(R.string.warningdifferentmerchant),
								mContext.getString(R.string.lblcontinue), mContext.getString(R.string.cancel),
								onClickListener, onClickListener);
					}
				} else {
					if (fragment != null)
						fragment.showLoadingView(true);
					updateBasket(selectedProduct, aListener, errorListener, merchantTypeEnum, merchantId, mContext);
				}
			}

		}
	}

	/**
	 * Returns false and shows an alert only for a single-product merchant type when the cart's
	 * line count differs from this product's; a null type or a null cart returns true. The cart
	 * here comes from the basket DAO, not from the state manager that validateProductUpdateBasket
	 * reads.
	 */
	public static boolean validateForSingleProductMerchantType(MerchantType aMerchantType,
			OnClickListener onClickListener, Context mContext, Product product, String merchantId) {
		boolean isUpdateBasketSuccess = true;
		Order shoppingCartOrder = ApiManager.getInstance().getBasketDAO().getShoppingCart();
		if (aMerchantType != null && shoppingCartOrder != null) {

			int stringResurceId = R.string.warningsingleproductmerchant;

			// A tag picks a string resource named warningsingleproductmerchant plus the tag;
			// getIdentifier returns 0 when no such resource exists, and the generic message stays.
			if (!TextUtils.isEmpty(aMerchantType.getTag())) {
				int id = mContext.getResources().getIdentifier(
						"warningsingleproductmerchant" + aMerchantType.getTag(), "string", mContext.getPackageName());
				if (id > 0)
					stringResurceId = id;
			}

			// Compares the cart's line count with this product's line count: lines of this
			// product only pass, while one line of it plus another gives 2 against 1 and
			// shows the alert; an empty cart gives 0 against 0.
			int productLineCount = ApiManager.getInstance().getBasketDAO()
					.getOrderItemByProductId(product.getId(), merchantId).size();
			// Show alert with continue and cancel option when oder not empty
			// and product type is single(movies/events etc)
			if (aMerchantType.isSingleProduct() && shoppingCartOrder.getOrderItems() != null
					&& shoppingCartOrder.getOrderItems().size() != productLineCount) {
				isUpdateBasketSuccess = false;
				MOCustomAlertDialog.show(mContext, null, mContext.getString(stringResurceId),
						mContext.getString(R.string.lblcontinue), mContext.getString(R.string.cancel), onClickListener,
						onClickListener);
			}

		}
		return isUpdateBasketSuccess;
	}

	public static void showProductDetails(Product productItem, MerchantType merchantType, Context mContext,
			String merchantId) {
		// Does nothing unless the context implements FragmentChangeListener; the intent is handed
		// to changeFragment rather than started.
		if (mContext instanceof FragmentChangeListener) {
			final Intent intent = new Intent(IntentEnum.ACTION_PRODUCT_DETAILS.getActionString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MerchantTypeEnum merchantTypeEnum = MerchantTypeEnum.SHOP;
			// Without a merchant type, the SHOP default travels in the extras and neither the type
			// object nor an image id is added; an image id of 0 or less is left out too.
			if (merchantType != null) {
				merchantTypeEnum = MerchantTypeEnum.fromName(merchantType.getType());
				intent.putExtra("merchantTypeObject", merchantType);
				int id = HoricaUtils.getListImagePlaceHolder(merchantType, mContext);
				if (id > 0)
					intent.putExtra(HoricaConstant.IMAGE_ID, id);
			}
			intent.putExtra("merchantId", merchantId);
			intent.putExtra(HoricaConstant.PRODUCT_OBJECT, productItem);
			intent.putExtra(HoricaConstant.MERCHANT_TYPE, merchantTypeEnum);
			((FragmentChangeListener) mContext).changeFragment(intent);

		}
	}
}
