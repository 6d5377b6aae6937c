/*
 * Declares the shopping-cart operations: adding and changing items, resetting carts, choosing
 * fulfillment, checkout and cancel. Calls that change the cart take Volley callbacks typed to an
 * Order. The cart queries return their values directly: hasProduct, per-product quantity and item
 * lookups keyed by product and merchant id, the total item count, the selected fulfillment method
 * and the shipping cost.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.ProductOptionValue;

import java.util.List;
import java.util.Map;

public interface BasketDAO {
	/**
	 * Options map String keys to lists of option values; the merchant id comes last, after the
	 * Context.
	 */
	public void addProductToBasket( MerchantType.MerchantTypeEnum merchantType, Product product, Integer quantity, Map<String, List<ProductOptionValue>> options, Listener<Order> listener, ErrorListener errorListener, Context context,String merchantId);
	/**
	 * Callback overload with an includeProducts flag. The no-argument getShoppingCart returns an
	 * Order directly.
	 */
	public void getShoppingCart( Boolean includeProducts, Listener<Order> listener, ErrorListener errorListener, Context context );
	public void updateQuantity( OrderItem orderItem, Integer quantity, Listener<Order> listener, ErrorListener errorListener, Context context );

	public void resetShoppingCart(Listener<Order> listener, ErrorListener errorListener, Context context);
	public void resetTBShoppingCart(Listener<Order> listener, ErrorListener errorListener, Context context);
	/**
	 * Like updateQuantity, but it also takes an options map, so an item's options can change
	 * together with its quantity.
	 */
	public void updateShoppingCartItem( OrderItem orderItem, Integer quantity, Map<String, List<ProductOptionValue>> options, Listener<Order> listener, ErrorListener errorListener, Context context );

	/**
	 * Fulfillment groups, like the checkout payments, are passed as lists of String-to-String
	 * maps.
	 */
	public void fulFillmentGroupSelection(String fulfillmentMethodId, List<Map<String, String>> fulfillmentGroups,
			Listener<Order> listener, ErrorListener errorListener, Context context);

	public void checkoutShoppingCart(List<Map<String, String>> payments, Listener<Order> listener, ErrorListener errorListener, Context context);
	public void cancelCheckout(String orderId, Listener<Order> listener, ErrorListener errorListener, Context context);

	public boolean hasProduct();
	
	public Order getShoppingCart();
	public int getQuantityForProduct(final String productId, final String merchantId );
	
	public List<OrderItem> getOrderItemByProductId(String productId, final String merchantId);
	public int getTotalOrderItemCount() ;

	/**
	 * Takes only a Context, with no callbacks and no return value.
	 */
	public void resetFuelCart(Context context);

	public FulfillmentMethod getSelectedFulfillmentMethod() ;
	public void selectFulfillmentMethod(String id, Listener<Order> listener, ErrorListener errorListener, Context context ) ;
	public double getShippingCost() ;
	/**
	 * Reports a FulfillmentMethod rather than an Order.
	 */
	public void getFulfillmentMethodByOptionId( String optionId, Listener<FulfillmentMethod> listener, ErrorListener errorListener, Context context ) ;
}
