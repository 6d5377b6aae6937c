/*
 * Builds catalog GET requests for categories, products, bar-code lookups and city suggestions
 * against baseUrl and queues them on the shared MobHttpVolley queue. Filter lists are joined into
 * comma-separated strings and put into a params map that NetworkUtils.getRequstPara combines with
 * the endpoint; null or empty filters are left out of the map. Several public product queries
 * funnel into one private getProducts, which alone builds the catalog/products request. Every
 * method catches failures while building or queuing and reports them synchronously to the error
 * listener as a VolleyError, while server results arrive later through the Volley listeners.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.CatalogDAO;
import com.mividex.core.api.model.CategoriesResponse;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.CategoryResponse;
import com.mividex.core.api.model.CitiesResponse;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.ProductsResponse;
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
 * Implementation for menu info
 */

public class CatalogDAOImpl extends BaseDAO implements CatalogDAO {

    /**
     * Simple class name used as the log tag for every caught exception in this class.
     */
    private static final String TAG = CatalogDAOImpl.class.getSimpleName();

    public CatalogDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }


    /**
     * Only non-null or non-empty arguments become params, so calling with all nulls requests
     * catalog/categories with an empty params map.
     */
    @Override
    public void getCategories(List<String> merchantTypeIds, Boolean includeProducts, List<String> merchantIds, Response.Listener<CategoriesResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        if (includeProducts != null)
            params.put("includeProducts", includeProducts.toString());
        // Joins ids with commas and no spaces: ["7","9","12"] gives "7,9,12". An empty first id
        // leaves ids empty, so the next id is added without a leading comma.
        if (merchantIds != null && merchantIds.size() > 0) {
            String ids = "";
            for (String id : merchantIds) {
                if (ids.length() > 0)
                    ids = ids + "," + id;
                else
                    ids = ids + id;
            }
            params.put("merchantIds", ids);
        }
        if (merchantTypeIds != null && merchantTypeIds.size() > 0) {
            String ids = "";
            for (String id : merchantTypeIds) {
                if (ids.length() > 0)
                    ids = ids + "," + id;
                else
                    ids = ids + id;
            }
            params.put("merchantTypeIds", ids);
        }
        // Errors thrown while building or queuing are turned into a VolleyError for errorListener;
        // responseListener is passed through as given, so it must not be null here.
        try {
            MOJacksonRequest<CategoriesResponse> request = new MOJacksonRequest<CategoriesResponse>(mContext,
                    NetworkUtils.getRequstPara(baseUrl + "catalog/categories", params), null, CategoriesResponse.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * The product id is inserted into the path unchanged, giving
     * catalog/product/{productId}/categories.
     */
    @Override
    public void getCategoryByProductId(String productId, Response.Listener<CategoryResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            MOJacksonRequest<CategoryResponse> request = new MOJacksonRequest<CategoryResponse>(mContext,
                    baseUrl + "catalog/product/" + productId + "/categories", null, CategoryResponse.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * No query parameters; the category id is the last path segment.
     */
    @Override
    public void getCategoryById(String categoryId, Response.Listener<Category> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            MOJacksonRequest<Category> request = new MOJacksonRequest<Category>(mContext,
                    baseUrl + "catalog/category/" + categoryId, null, Category.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    @Override
    public void getProductsByCategoryId(String categoryId, Response.Listener<ProductsResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        // Wraps the single id in a one-element list so the shared getProducts builds
        // categoryIds="id" with no other filters and no search term.
        List<String> catIds = new ArrayList<String>();
        catIds.add(categoryId);
        getProducts(null, null, catIds, null, responseListener, errorListener, mContext);
    }

    @Override
    public void getProducts(List<String> merchantTypeIds, List<String> merchantIds, List<String> categoryIds, Response.Listener<ProductsResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        // Delegates with a null search term, so no "term" param is sent.
        getProducts(merchantTypeIds, merchantIds, categoryIds, null, responseListener, errorListener, mContext);
    }

    /**
     * Shared builder for every catalog/products query here except searchProductByIds; params are
     * added in the order term, merchantIds, categoryIds, merchantTypeIds, each only when present.
     */
    private void getProducts(List<String> merchantTypeIds, List<String> merchantIds, List<String> categoryIds, String searchTerm, Response.Listener<ProductsResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        // TextUtils.isEmpty treats null and "" alike, so either leaves out the "term" param.
        if (!TextUtils.isEmpty(searchTerm))
            params.put("term", searchTerm);
        if (merchantIds != null && merchantIds.size() > 0) {
            String ids = "";
            for (String id : merchantIds) {
                if (ids.length() > 0)
                    ids = ids + "," + id;
                else
                    ids = ids + id;
            }
            params.put("merchantIds", ids);
        }
        // Same comma join as above: ["a","b"] becomes categoryIds=a,b.
        if (categoryIds != null && categoryIds.size() > 0) {
            String ids = "";
            for (String id : categoryIds) {
                if (ids.length() > 0)
                    ids = ids + "," + id;
                else
                    ids = ids + id;
            }
            params.put("categoryIds", ids);
        }
        if (merchantTypeIds != null && merchantTypeIds.size() > 0) {
            String ids = "";
            for (String id : merchantTypeIds) {
                if (ids.length() > 0)
                    ids = ids + "," + id;
                else
                    ids = ids + id;
            }
            params.put("merchantTypeIds", ids);
        }
        // All filters end up in the query of one GET request; none are validated here.
        try {
            MOJacksonRequest<ProductsResponse> request = new MOJacksonRequest<ProductsResponse>(mContext,
                    NetworkUtils.getRequstPara(baseUrl + "catalog/products", params), null, ProductsResponse.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Only entry point that passes a search term into the shared getProducts.
     */
    @Override
    public void searchProduct(List<String> merchantTypeIds, List<String> merchantIds, List<String> categogryIds, String searchTerm, Response.Listener<ProductsResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        getProducts(merchantTypeIds, merchantIds, categogryIds, searchTerm, responseListener, errorListener, mContext);
    }

    @Override
    public void getProductById(String productId, Response.Listener<Product> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            MOJacksonRequest<Product> request = new MOJacksonRequest<Product>(mContext,
                    baseUrl + "catalog/product/" + productId, null, Product.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    @Override
    public void searchProductByBarCode(String merchantId, Integer limit, String barCode, final Response.Listener<Product> responseListener, Response.ErrorListener errorListener, Context mContext) {

        // A bar code is sent under the same "term" key a text search uses.
        Map<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(barCode))
            params.put("term", barCode);

        // A null, zero or negative limit leaves the param out, so the server's default applies.
        if (limit != null && limit > 0)
            params.put("limit", limit.toString());

        // Unlike the list filters, a non-null empty merchantId is still sent, because only null is
        // checked.
        if (merchantId != null)
            params.put("merchantIds", merchantId);
        try {
            // The path ends in "catalog/products/" with a trailing slash, unlike getProducts. The
            // server returns a ProductsResponse; the inner listener adapts it to the caller's
            // Product listener.
            MOJacksonRequest<ProductsResponse> request = new MOJacksonRequest<ProductsResponse>(mContext,
                    NetworkUtils.getRequstPara(baseUrl + "catalog/products/", params), null, ProductsResponse.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<ProductsResponse>() {
                @Override
                public void onResponse(ProductsResponse response) {
                    Product prod = null;
                    // Only the first product is passed on; a null response, null list or empty
                    // list gives null to the listener, so callers must treat null as not found.
                    if (response != null && response.getProducts() != null && response.getProducts().size() > 0) {
                        prod = response.getProducts().get(0);
                    }
                    if (responseListener != null) {
                        responseListener.onResponse(prod);
                    }
                }
            }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    /**
     * Searches across all merchants by passing a null merchantId, which leaves out "merchantIds".
     */
    @Override
    public void searchProductByBarCode(Integer limit, String barCode, final Response.Listener<Product> responseListener, Response.ErrorListener errorListener, Context mContext) {
        searchProductByBarCode(null, limit, barCode, responseListener, errorListener, mContext);
    }

    /**
     * Location is sent as "lat,long" only when both coordinates are non-zero, so 52.37,
     * 4.89 gives "52.37,4.89". A zero component sends no location. Merchant type
     * ids are sent under "merchantType", not "merchantTypeIds".
     */
    @Override
    public void getCities(double latitude, double longitude, List<String> merchantTypeIds, String searchTerm, Response.Listener<CitiesResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {
        Map<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(searchTerm))
            params.put("term", searchTerm);
        if (latitude != 0 && longitude != 0)
            params.put("location", latitude + "," + longitude);
        // Same comma join as the product filters, but the result is sent under the key
        // "merchantType".
        if (merchantTypeIds != null && merchantTypeIds.size() > 0) {
            String ids = "";
            for (String id : merchantTypeIds) {
                if (ids.length() > 0)
                    ids = ids + "," + id;
                else
                    ids = ids + id;
            }
            params.put("merchantType", ids);
        }
        try {
            // Results come from the suggestion/autoSuggest endpoint and are parsed as a
            // CitiesResponse.
            MOJacksonRequest<CitiesResponse> request = new MOJacksonRequest<CitiesResponse>(mContext,
                    NetworkUtils.getRequstPara(baseUrl + "suggestion/autoSuggest", params), null, CitiesResponse.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }


    /**
     * productIds is sent as given, already joined by the caller; no list joining happens here.
     */
    @Override
    public void searchProductByIds(String productIds, Response.Listener<ProductsResponse> responseListener, Response.ErrorListener errorListener, Context mContext) {

        Map<String, String> params = new HashMap<String, String>();
        // A null or empty productIds leaves out the param, so the request goes to catalog/products
        // without this filter.
        if (!TextUtils.isEmpty(productIds))
            params.put("productIds", productIds);

        try {
            MOJacksonRequest<ProductsResponse> request = new MOJacksonRequest<ProductsResponse>(mContext,
                    NetworkUtils.getRequstPara(baseUrl + "catalog/products", params), null, ProductsResponse.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

}
