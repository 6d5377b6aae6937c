/*
 * Keeps the user's shopping cart in memory and in a local orderItem table, and keeps both in step
 * with a remote cart service over HTTP. Public operations choose between two families of endpoints
 * based on the cart's merchant type. TB carts use restaurant-scoped paths with a comma-joined
 * choices parameter, while other carts use the cart/ paths with one productOption query parameter
 * per option unit. Each call builds an MOJacksonRequest, enqueues it on the shared MobHttpVolley
 * queue and returns at once; most response listeners pass the returned Order through
 * updateShoppingCart before notifying the caller. Query methods read the last stored Order or the
 * table, so they only reflect responses that have already arrived.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.BasketDAO;
import com.mividex.core.api.model.BaseEntity;
import com.mividex.core.api.model.FulfillmentGroup;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.MerchantType.MerchantTypeEnum;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.ProductOptionValue;
import com.mividex.core.api.utils.JsonParserHelper;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

/**
 * Implements BasketDAO on BaseDAO's query, insert and delete helpers and its mOpenHelper and
 * baseUrl fields. A request that cannot be built or enqueued is logged and handed to the caller's
 * ErrorListener as a VolleyError instead of being thrown.
 */
public class BasketDAOImpl extends BaseDAO implements BasketDAO {

    /**
     * Tag for the error logs in this class, taken from BaseDAO's simple name; the debug line at
     * the start of addProductToBasket uses this class's own simple name instead.
     */
    private static final String TAG = BaseDAO.class.getSimpleName();

    /**
     * Last Order received from the server, or null when no cart is known. It is assigned only
     * inside updateShoppingCart, and every branch that depends on the merchant type reads it.
     */
    private Order shoppingCart;
    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    public BasketDAOImpl(SQLiteOpenHelper openHelper, String baseUrl) {
        // Every endpoint path below is concatenated directly onto baseUrl. The orderItem table
        // reads and writes check mOpenHelper and are skipped when it is null.
        super(openHelper, baseUrl);
    }

    /**
     * Checks the account first and then picks how to add the product. For example, with a SHOP
     * cart stored, adding another SHOP product posts straight to the cart. Adding an EVENT product
     * to that cart, or any non-TB product when no cart is stored, first resets the remote cart.
     */
    @Override
    public void addProductToBasket(MerchantType.MerchantTypeEnum merchantTypeEnum,
                                   Product product, Integer quantity, Map<String, List<ProductOptionValue>> options,
                                   Listener<Order> responseListener, ErrorListener errorListener, Context mContext, String merchantId) {

        Log.d(BasketDAOImpl.class.getSimpleName(), "Adding to basket...");

        // The checks run in order, so a user who is not logged in gets the registration message
        // even if the e-mail is also unverified.
        if (!MyOrder.getInstance().isValidLogin()) {
            // The user-facing message asks the user to register before adding products to the
            // basket.
            VolleyError volleyError = new VolleyError(
                    "Voordat je producten aan het winkelmand kan toevoegen, moet je je eerst registreren.");
            // Reported synchronously: no request is sent, and errorListener is called directly, so
            // it must be non-null on this path.
            errorListener.onErrorResponse(volleyError);
        } else if (!MyOrder.getInstance().isEmailVerified() && !TextUtils.isEmpty(MyOrder.getInstance().getEmailAddress())) {
            // Reached only for a logged-in user whose e-mail address is set but not verified; an
            // empty address skips this check. The message asks the user to verify their e-mail
            // first.
            VolleyError volleyError = new VolleyError(
                    "Voordat je producten aan het winkelmand kan toevoegen, moet je eerst je e-mail verifiëren.");
            errorListener.onErrorResponse(volleyError);
        } else if (shoppingCart != null && merchantTypeEnum.equals(shoppingCart.getMerchantType()) &&
                (MerchantType.MerchantTypeEnum.SHOP.equals(merchantTypeEnum) || MerchantType.MerchantTypeEnum.EVENT.equals(merchantTypeEnum))) { // check if merchant type has changed:if so then reset

            // Direct add happens only when a cart exists, its merchant type equals the requested
            // one, and that type is SHOP or EVENT, so products of one such type accumulate in the
            // same cart.
            addProductToMOCart(product, quantity, options, merchantTypeEnum, merchantId, responseListener, errorListener,
                    mContext);

        } else if (MerchantType.MerchantTypeEnum.TB.equals(merchantTypeEnum)) {
            // TB products always take this path, whatever cart is currently stored, and go to the
            // restaurant-scoped endpoints.
            addProductToTBCart(product, options, quantity, responseListener, errorListener, mContext);

        } else {
            // Covers a missing cart, a change of merchant type, and every other type. The remote
            // cart is reset before the product is added, so the product starts a fresh cart.
            resetAndAddItemToCart(product, quantity, options, merchantTypeEnum, responseListener,
                    errorListener, mContext);
        }
    }

    /**
     * Updates the quantity of an order item
     *
     * @param quantity       If quantity is 0 or less then delete OrderItem from shoppingcart
     * @param orderItem
     * @param responseListener
     * @param errorListener
     * @param mContext
     */
    @Override
    public void updateQuantity(OrderItem orderItem, Integer quantity,
                               Listener<Order> responseListener, ErrorListener errorListener, Context mContext) {
        // Expects a cart to be stored, because its merchant type is read directly to choose
        // between the TB and MO endpoints. Unlike updateShoppingCartItem, this passes no options
        // and overwriteOptions false, so only the quantity changes in the request.
        if (MerchantType.MerchantTypeEnum.TB.equals(shoppingCart.getMerchantType())) {
            // Zero or a negative quantity deletes the line instead. For example, quantity 0 sends
            // a DELETE for orderItem's id rather than a PUT.
            if (quantity <= 0) {
                deleteTBShoppingCartItem(orderItem, responseListener, errorListener, mContext);
            } else {
                // The TB update sends only the quantity here: with overwriteOptions false, neither
                // the flag nor choices is added.
                updateTBShoppingCartItem(orderItem, quantity, null, false, responseListener, errorListener, mContext);
            }
        } else {
            if (quantity <= 0) {
                deleteMOCartItem(orderItem, responseListener, errorListener, mContext);
            } else {
                // The MO update still sends overwriteOptions=false explicitly and appends no
                // productOption parameters.
                updateMOCartItem(orderItem, quantity, null, false, responseListener, errorListener, mContext);
            }
        }
    }

    @Override
    public void updateShoppingCartItem(OrderItem orderItem, Integer quantity,
                                       Map<String, List<ProductOptionValue>> options, Listener<Order> responseListener,
                                       ErrorListener errorListener, Context mContext) {
        // Same routing as updateQuantity, but it passes the options with overwriteOptions true, so
        // the request replaces the item's option selection together with its quantity.
        if (MerchantType.MerchantTypeEnum.TB.equals(shoppingCart.getMerchantType())) {
            // A non-positive quantity still deletes the line, and any options given are ignored.
            if (quantity <= 0) {
                deleteTBShoppingCartItem(orderItem, responseListener, errorListener, mContext);
            } else {
                updateTBShoppingCartItem(orderItem, quantity, options, true, responseListener, errorListener,
                        mContext);
            }
        } else {
            if (quantity <= 0) {
                deleteMOCartItem(orderItem, responseListener, errorListener, mContext);
            } else {
                updateMOCartItem(orderItem, quantity, options, true, responseListener, errorListener, mContext);
            }
        }
    }

    /**
     * Fetches the remote cart with a GET on baseUrl + "cart". SHOP is only the fallback merchant
     * type, used when neither the response nor the local merchantType table supplies one.
     */
    @Override
    public void getShoppingCart(Boolean includeProducts, Listener<Order> responseListener,
                                ErrorListener errorListener, Context mContext) {

        Map<String, String> params = new HashMap<String, String>();
        // includeProducts is sent only when given, as the string true or false; null leaves the
        // parameter out of the query.
        if (includeProducts != null) {
            params.put("includeProducts", includeProducts.toString());
        }

        getShoppingCart(baseUrl + "cart", params, MerchantType.MerchantTypeEnum.SHOP, responseListener,
                errorListener, mContext);

    }

    /**
     * Shared GET helper with no request body. The parameters travel in the URL built by
     * NetworkUtils.getRequstPara.
     */
    private void getShoppingCart(String url, Map<String, String> params,
                                 final MerchantTypeEnum merchantTypeEnum, final Listener<Order> responseListener, ErrorListener errorListener,
                                 Context mContext) {
        // Any exception while building or enqueuing the request is caught below and turned into a
        // VolleyError for errorListener. The caller therefore learns of it through the same
        // callback as a network failure.
        try {
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    NetworkUtils.getRequstPara(url, params),
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {

                        @Override
                        public void onResponse(Order response) {
                            // The response is stored before the caller is notified, so a listener
                            // that reads hasProduct, counts or quantities from this DAO already
                            // sees the new cart.
                            updateShoppingCart(response, merchantTypeEnum);
                            // responseListener may be null; the cart is refreshed either way.
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }

    }

    /**
     * The single place that replaces the stored cart. It is synchronized so that two responses
     * handled at the same time cannot interleave the table rewrite and the field assignment inside
     * this method.
     */
    private synchronized void updateShoppingCart(BaseEntity result, MerchantTypeEnum merchantTypeEnum) {
        if (result != null) {
            shoppingCart = (Order) result;
            // A non-empty item list replaces the orderItem table contents. An empty or missing
            // list just clears the table.
            if (shoppingCart.getOrderItems() != null && shoppingCart.getOrderItems().size() > 0) {
                insertShoppingList(shoppingCart.getOrderItems());
            } else if (mOpenHelper != null) {
                // Without an open helper there is no table to clear, and only the field is
                // updated.
                delete("orderItem", null, null); // reset cart
            }
            // The merchant type found in the local merchantType table through the response's
            // merchantTypeId overrides whatever type the response carried.
            if (shoppingCart.getMerchantTypeId() != null) {
                MerchantType merchantType = getMerchantTypeById(shoppingCart.getMerchantTypeId());
                if (merchantType != null) {
                    shoppingCart.setMerchantType(MerchantTypeEnum.fromName(merchantType.getType()));
                }
            }
            // Fallback order is table lookup, then the type already on the response, then the
            // caller's hint, then SHOP. For example, resetTBShoppingCart passes TB, so a reply
            // with no type and no matching table row is stored as TB.
            if (shoppingCart.getMerchantType() == null) {
                shoppingCart.setMerchantType(merchantTypeEnum == null ? MerchantTypeEnum.SHOP
                        : merchantTypeEnum);
            }
        } else {
            // A null response means no cart, so the table is cleared and the field nulled.
            // resetShoppingCart and resetFuelCart call it this way to empty the local state.
            if (mOpenHelper != null) {
                delete("orderItem", null, null); // reset cart
            }
            shoppingCart = null;
        }
    }

    /**
     * Reads the first merchantType row whose id matches and closes any cursor it obtains. It
     * returns null when the cursor is null or empty, or when the row fails to convert.
     */
    private MerchantType getMerchantTypeById(String id) {
        MerchantType merchantType = null;
        Cursor cursor = query("merchantType", null, "id =? ", new String[]{id}, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    merchantType = new MerchantType(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error on looping over merchant type", e);
            } finally {
                cursor.close();
            }
        }
        return merchantType;
    }

    /**
     * Rewrites the table as a whole rather than merging, so rows for items the server no longer
     * returns disappear. An exception part-way through is only logged, which leaves the table
     * holding the rows inserted up to that point.
     */
    private void insertShoppingList(List<OrderItem> orderItemList) {
        try {
            if (mOpenHelper != null) {
                delete("orderItem", null, null); // reset cart
                for (OrderItem orderItem : orderItemList) {
                    insert("orderItem", orderItem.getDbContentValues());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public int getTotalOrderItemCount() {
        int totalOrderItemCount = 0;
        if (mOpenHelper != null) {
            Cursor cursor = query("orderItem", null, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            OrderItem orderItem = new OrderItem(cursor);
                            totalOrderItemCount += orderItem.getQuantity();
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    // A row that fails to convert ends the loop, and the sum gathered so far is
                    // returned.
                    Log.e(TAG, "Error on looping over OrderItem item count", e);
                } finally {
                    cursor.close();
                }
            }
        }
        return totalOrderItemCount;
    }

    @Override
    public List<OrderItem> getOrderItemByProductId(String id, String merchantId) {
        List<OrderItem> orderItems = new ArrayList<OrderItem>();
        if (shoppingCart != null && shoppingCart.getOrderItems() != null &&
                (TextUtils.isEmpty(merchantId) || merchantId.equalsIgnoreCase(shoppingCart.getMerchantId()))) {
            for (OrderItem item : shoppingCart.getOrderItems()) {
                // Items without a product id are skipped, and id is compared with equals, so a
                // null id matches no item.
                if (item.getProductId() != null && item.getProductId().equals(id)) {
                    orderItems.add(item);
                }
            }
        }
        return orderItems;
    }

    @Override
    public int getQuantityForProduct(String productId, String merchantId) {
        int quantity = 0;
        if (shoppingCart != null && shoppingCart.getOrderItems() != null &&
                (TextUtils.isEmpty(merchantId) || merchantId.equalsIgnoreCase(shoppingCart.getMerchantId()))) {
            for (OrderItem item : shoppingCart.getOrderItems()) {
                if (item.getProductId() != null && item.getProductId().equals(productId)) {
                    quantity += item.getQuantity();
                }
            }
        }
        return quantity;
    }

    /**
     * Clears the local cart at once, so hasProduct and the counts report empty while the reset
     * request is pending. The server's reply then becomes the stored cart, typed SHOP unless the
     * table says otherwise.
     */
    @Override
    public void resetShoppingCart(Listener<Order> responseListener,
                                  ErrorListener errorListener, Context mContext) {
        // This local reset stays in effect even if the request later fails, because errorListener
        // does not restore the previous cart.
        updateShoppingCart(null, null);
        try {
            // A POST to baseUrl + "cart" with no body is the reset call; resetAndAddItemToCart
            // sends the same request before adding a product.
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    baseUrl+ "cart",
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            updateShoppingCart(response, MerchantTypeEnum.SHOP);
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Posts the selected fulfillment option and its form values to cart/fulfillment/group. The
     * response goes straight to responseListener without updateShoppingCart, so the stored cart is
     * unchanged until another call refreshes it.
     */
    @Override
    public void fulFillmentGroupSelection(String id, List<Map<String, String>> params,
                                          Listener<Order> responseListener, ErrorListener errorListener, Context mContext) {

        Map<String, String> mapParams = new HashMap<String, String>();
        // A null id leaves optionId out of the query.
        if (id != null) {
            mapParams.put("optionId", id);
        }

        String jsonString = null;
        try {
            // The list of string maps is serialized by Jackson into the JSON request body; a null
            // list sends no body.
            if (params != null) {
                ObjectMapper jsonMapper = JsonParserHelper.getObjectMapper();
                jsonString = jsonMapper.writeValueAsString(params);
            }

            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    NetworkUtils.getRequstPara(baseUrl + "cart/fulfillment/group", mapParams),
                    jsonString,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener,
                    errorListener,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Fetches one fulfillment method, with the option id appended to the path as given. The
     * FulfillmentMethod result goes to the caller only and is not stored in the cart.
     */
    @Override
    public void getFulfillmentMethodByOptionId(String id, Listener<FulfillmentMethod> responseListener,
                                               ErrorListener errorListener, Context mContext) {
        try {
            MOJacksonRequest<FulfillmentMethod> request = new MOJacksonRequest<FulfillmentMethod>(
                    mContext,
                    baseUrl + "cart/fulfillment/option/" + id,
                    null,
                    FulfillmentMethod.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener,
                    errorListener,
                    MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Expects a stored cart, whose merchant type picks the TB or the cart/checkout cancel URL. The
     * DELETE's reply replaces the cart, keeping the current merchant type as the fallback.
     */
    @Override
    public void cancelCheckout(String orderId, final Listener<Order> responseListener,
                               ErrorListener errorListener, Context mContext) {

        try {
            String url = "";
            if (MerchantType.MerchantTypeEnum.TB.equals(shoppingCart.getMerchantType())) {
                url = baseUrl + "thuisbezorgd/cancel/" + orderId;
            } else {
                url = baseUrl + "cart/checkout/cancel/" + orderId;
            }

            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    url,
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            // The fallback type is read when the response arrives, so it reflects
                            // the cart at that moment rather than at the time of the call.
                            updateShoppingCart(response, shoppingCart == null ? null
                                    : shoppingCart.getMerchantType());
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.DELETE);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }

    }

    /**
     * Expects a stored cart for the merchant-type check. params are serialized only on the TB
     * path; the MO checkout posts without a body.
     */
    @Override
    public void checkoutShoppingCart(List<Map<String, String>> params, Listener<Order> responseListener,
                               ErrorListener errorListener, Context mContext) {
        if (MerchantType.MerchantTypeEnum.TB.equals(shoppingCart.getMerchantType())) {
            checkoutTBCart(params, responseListener, errorListener, mContext);
        } else {
            checkoutMOCart(responseListener, errorListener, mContext);
        }

    }

    /**
     * The option id is concatenated into the query string directly instead of going through
     * getRequstPara. The returned Order replaces the stored cart.
     */
    @Override
    public void selectFulfillmentMethod(String fulfillmentOptonId,
                                        final Listener<Order> responseListener, ErrorListener errorListener,
                                        Context mContext) {
        try {

            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    baseUrl + "cart/fulfillment/group/update?optionId="
                            + fulfillmentOptonId,
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            updateShoppingCart(response, shoppingCart == null ? null
                                    : shoppingCart.getMerchantType());
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Matches each fulfillment group's chosen option id against the cart's method list, ignoring
     * case, and returns the first hit in group order. For example, groups choosing a then b with
     * methods [b, a] return a. It returns null when there is no cart, no groups, no chosen option
     * or no match.
     */
    @Override
    public FulfillmentMethod getSelectedFulfillmentMethod() {
        if (shoppingCart != null && shoppingCart.getFulfillmentGroups() != null) {
            for (FulfillmentGroup fGroup : shoppingCart.getFulfillmentGroups()) {
                if (fGroup.getFulfillmentOption() != null &&
                        shoppingCart.getFulfillmentMethods() != null) {
                    String id = fGroup.getFulfillmentOption().getId();
                    for (FulfillmentMethod method : shoppingCart
                            .getFulfillmentMethods()) {
                        if (id.equalsIgnoreCase(method.getId())) {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * POSTs the serialized params to the TB checkout endpoint. The response's status is set to
     * SUBMITTED locally before it is stored, so callers and the stored cart see a submitted order
     * whatever status the server sent.
     */
    private void checkoutTBCart(List<Map<String, String>> params,
                                final Listener<Order> responseListener, ErrorListener errorListener,
                                Context mContext) {
        String jsonString = null;
        try {
            if (params != null) {
                ObjectMapper jsonMapper = JsonParserHelper.getObjectMapper();
                jsonString = jsonMapper.writeValueAsString(params);
            }
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    baseUrl + "thuisbezorgd/cart/checkout",
                    jsonString,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            response.setStatus("SUBMITTED");
                            updateShoppingCart(response,
                                    MerchantType.MerchantTypeEnum.TB);

                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Hands the response directly to responseListener, so unlike the TB checkout this call does
     * not replace the stored cart.
     */
    private void checkoutMOCart(final Listener<Order> responseListener,
                                ErrorListener errorListener, Context mContext) {
        try {
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    baseUrl + "cart/checkout",
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    responseListener,
                    errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Deletes the TB restaurant cart on the server and stores the reply with TB as the fallback
     * type. Unlike resetShoppingCart, nothing is cleared locally before the reply arrives.
     */
    @Override
    public void resetTBShoppingCart(final Listener<Order> responseListener, ErrorListener errorListener,
                                    Context mContext) {
        try {
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    baseUrl
                            + "thuisbezorgd/restaurant/cart",
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            updateShoppingCart(response,
                                    MerchantType.MerchantTypeEnum.TB);
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.DELETE);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Builds the path from the stored cart's merchant id and the item's id, so a cart must be
     * stored. The reply replaces the cart.
     */
    private void deleteTBShoppingCartItem(OrderItem orderItem,
                                          final Listener<Order> responseListener, ErrorListener errorListener,
                                          Context mContext) {
        try {
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    baseUrl
                            + "thuisbezorgd/restaurant/"
                            + shoppingCart.getMerchantId()
                            + "/cart/" + orderItem.getId(),
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            updateShoppingCart(response,
                                    MerchantType.MerchantTypeEnum.TB);
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.DELETE);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * PUTs the quantity and, when overwriteOptions is true, an overwriteOptions flag plus the
     * option choices. When overwriteOptions is false no flag is sent at all, whereas
     * updateMOCartItem always sends true or false.
     */
    private void updateTBShoppingCartItem(OrderItem orderItem, Integer quantity,
                                          Map<String, List<ProductOptionValue>> options, boolean overwriteOptions,
                                          final Listener<Order> responseListener, ErrorListener errorListener,
                                          Context mContext) {

        Map<String, String> params = new HashMap<String, String>();
        if (overwriteOptions) {
            params.put("overwriteOptions", Boolean.TRUE.toString());
            // choices joins every option value id across all keys with commas, once per value
            // regardless of its quantity. For example, size with [v1] and extra with [v2, v3] give
            // v1,v2,v3 when the map yields size first; key order follows the map's iteration
            // order.
            if (options != null && options.size() > 0) {
                String choices = "";
                if (options != null && options.size() > 0) {
                    for (String key : options.keySet()) {
                        for (ProductOptionValue values : options
                                .get(key)) {
                            if (choices.length() > 0) {
                                choices += "," + values.getId();
                            } else {
                                choices += values.getId();
                            }

                        }
                    }
                }
                // With overwriteOptions true but no options, only overwriteOptions=true is sent,
                // without choices.
                params.put("choices", choices);
            }
        }
        if (quantity != null) {
            params.put("quantity", quantity.toString());
        }

        try {
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    NetworkUtils.getRequstPara(baseUrl
                            + "thuisbezorgd/restaurant/"
                            + shoppingCart.getMerchantId()
                            + "/cart/" + orderItem.getId(), params),
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            updateShoppingCart(response,
                                    MerchantType.MerchantTypeEnum.TB);
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.PUT);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    private void deleteMOCartItem(OrderItem orderItem,
                                  final Listener<Order> responseListener, ErrorListener errorListener,
                                  Context mContext) {
        try {
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    baseUrl + "cart/items/" + orderItem.getId(),
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            updateShoppingCart(response, MerchantType.MerchantTypeEnum.SHOP);
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.DELETE);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * PUTs to cart/items/ plus the item id with the quantity and an explicit overwriteOptions
     * flag. Options are added only when overwriting, as repeated productOption parameters keyed by
     * option name.
     */
    private void updateMOCartItem(OrderItem orderItem, Integer quantity,
                                  Map<String, List<ProductOptionValue>> options, boolean overwriteOptions,
                                  final Listener<Order> responseListener, ErrorListener errorListener,
                                  Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        if (quantity != null) {
            params.put("quantity", quantity.toString());
        }
        if (overwriteOptions) {
            params.put("overwriteOptions", Boolean.TRUE.toString());
        } else {
            params.put("overwriteOptions", Boolean.FALSE.toString());
        }

        try {
            String url = NetworkUtils.getRequstPara(baseUrl + "cart/items/" + orderItem.getId(), params);
            // Each option value is appended with & after the query that getRequstPara built, once
            // per unit of its quantity. For example, key size with value v1 and quantity 2 adds
            // &productOption.size=v1&productOption.size=v1, and quantity 0 adds nothing.
            if (overwriteOptions) {
                if (options != null && options.size() > 0) {
                    for (String key : options.keySet()) {
                        for (ProductOptionValue values : options.get(key)) {
                            for (int x = 0; x < values.getQuantity(); x++) {
                                url += "&productOption." + key + "="
                                        + values.getId();

                            }
                        }
                    }
                }
            }
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    url,
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            updateShoppingCart(response, MerchantType.MerchantTypeEnum.SHOP);
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.PUT);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * POSTs to cart/ plus the product id with categoryId, quantity and, when not empty,
     * merchantId. It appends option parameters the same way as updateMOCartItem and stores the
     * reply with the requested merchant type as the fallback.
     */
    private void addProductToMOCart(Product product, Integer quantity,
                                    Map<String, List<ProductOptionValue>> options,
                                    final MerchantTypeEnum merchantTypeEnum, String merchantId,
                                    final Listener<Order> responseListener, ErrorListener errorListener,
                                    Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        if (product != null) {
            params.put("categoryId", product.getCategoryId());
        }
        if (quantity != null) {
            params.put("quantity", quantity.toString());
        }
        if (!TextUtils.isEmpty(merchantId)) {
            params.put("merchantId", merchantId);
        }

        try {
            String url = NetworkUtils.getRequstPara(baseUrl + "cart/" + product.getId(), params);
            if (options != null && options.size() > 0) {
                for (String key : options.keySet()) {
                    for (ProductOptionValue values : options.get(key)) {
                        for (int x = 0; x < values.getQuantity(); x++) {
                            url += "&productOption." + key + "="
                                    + values.getId();

                        }
                    }
                }
            }

            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    url, null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            updateShoppingCart(response, merchantTypeEnum);
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * POSTs to the TB cart path of the product's own merchant, not the stored cart's, with choices
     * and quantity as query parameters. Choices are built as in updateTBShoppingCartItem, so
     * option quantities are not repeated.
     */
    private void addProductToTBCart(Product product,
                                    Map<String, List<ProductOptionValue>> options, Integer quantity,
                                    Listener<Order> responseListener, ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        if (options != null && options.size() > 0) {
            String choices = "";
            if (options != null && options.size() > 0) {
                for (String key : options.keySet()) {
                    for (ProductOptionValue values : options.get(key)) {
                        if (choices.length() > 0) {
                            choices += "," + values.getId();
                        } else {
                            choices += values.getId();
                        }
                    }
                }
            }
            params.put("choices", choices);
        }
        if (quantity != null) {
            params.put("quantity", quantity.toString());
        }

        try {
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    NetworkUtils.getRequstPara(baseUrl
                                    + "thuisbezorgd/restaurant/"
                                    + product.getMerchantId() + "/cart/"
                                    + product.getId(),
                            params), null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            updateShoppingCart(response,
                                    MerchantType.MerchantTypeEnum.TB);
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Sends two chained POSTs. The first, to baseUrl + "cart", resets the remote cart, and only
     * its success handler sends the add request, so the add goes to the reset cart. If the reset
     * fails, errorListener is told and no add is attempted.
     */
    private void resetAndAddItemToCart(final Product product, Integer quantity,
                                       Map<String, List<ProductOptionValue>> options, final MerchantTypeEnum merchantTypeEnum,
                                       final Listener<Order> responseListener, final ErrorListener errorListener,
                                       final Context mContext) {
        // The query parts are computed now and captured by the nested listeners, so the add
        // request uses the quantity and options given to this call.
        final Map<String, String> params = new HashMap<String, String>();
        if (product != null) {
            params.put("categoryId", product.getCategoryId());
        }
        if (quantity != null) {
            params.put("quantity", quantity.toString());
        }
        String optionQuery = "";
        if (options != null && options.size() > 0) {
            for (String key : options.keySet()) {
                for (ProductOptionValue values : options.get(key)) {
                    // Each option value is repeated once per unit of its quantity, as in
                    // addProductToMOCart.
                    for (int x = 0; x < values.getQuantity(); x++) {
                        optionQuery += "&productOption." + key + "=" + values.getId();
                    }
                }
            }
        }
        // A final copy is needed for the anonymous listener to capture it, because optionQuery is
        // reassigned inside the loop.
        final String optionParams = optionQuery;

        try {
            MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                    mContext,
                    baseUrl + "cart",
                    null,
                    Order.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            // The reset reply replaces the stored cart before the add request is
                            // built.
                            updateShoppingCart(response, merchantTypeEnum);
                            // cart has been reset, now add the product
                            try {
                                // The add URL is the getRequstPara result followed by the prepared
                                // productOption parameters, matching the URL addProductToMOCart
                                // builds.
                                MOJacksonRequest<Order> request = new MOJacksonRequest<Order>(
                                        mContext,
                                        NetworkUtils.getRequstPara(baseUrl
                                                + "cart/" + product.getId(), params) + optionParams,
                                        null,
                                        Order.class,
                                        MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                                        new Listener<Order>() {
                                            @Override
                                            public void onResponse(Order response) {
                                                updateShoppingCart(response, merchantTypeEnum);
                                                if (responseListener != null) {
                                                    responseListener.onResponse(response);
                                                }
                                            }
                                        }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

                                // get request queue
                                MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
                                // add to request queue
                                requestQueue.addToRequestQueue(request);
                            } catch (Exception e) {
                                // A failure building the second request reaches the same
                                // errorListener as a failure of the first.
                                Log.e(TAG, e.getMessage());
                                if (errorListener != null) {
                                    errorListener.onErrorResponse(new VolleyError(e.getMessage()));
                                }
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    Request.Method.POST);
            // get request queue
            MobHttpVolley requestQueue = MobHttpVolley.getInstance(mContext, null);
            // add to request queue
            requestQueue.addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * True only when the stored cart has at least one item; it reads memory, not the table.
     */
    @Override
    public boolean hasProduct() {
        return (shoppingCart != null && shoppingCart.getOrderItems() != null &&
                shoppingCart.getOrderItems().size() > 0);
    }

    /**
     * Returns the stored Order itself, or null when no cart is stored.
     */
    @Override
    public Order getShoppingCart() {
        return shoppingCart;
    }

    /**
     * Returns the shipping amount as a double, or 0.0 when there is no cart, no shipping total or
     * no amount, so zero cost and unknown cost look the same.
     */
    @Override
    public double getShippingCost() {
        return (shoppingCart != null && shoppingCart.getTotalShipping() != null
                && shoppingCart.getTotalShipping().getAmount() != null) ? shoppingCart
                .getTotalShipping().getAmount().doubleValue() : 0.0;
    }

    /**
     * Resets through resetShoppingCart and then clears the local cart again in both callbacks. On
     * success, resetShoppingCart first stores the reply with SHOP, and then this listener nulls it
     * and clears the table. Either way the DAO ends with no stored cart.
     */
    @Override
    public void resetFuelCart(Context context) {
        resetShoppingCart(new Listener<Order>() {
            @Override
            public void onResponse(Order response) {
                updateShoppingCart(null, null);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateShoppingCart(null, null);
            }
        }, context);
    }
}
