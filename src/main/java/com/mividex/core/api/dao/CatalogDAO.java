/*
 * Declares catalog lookups for cities, products and categories, each reporting through a Volley
 * Response.Listener or ErrorListener with a Context. Filters are mostly lists of id strings for
 * merchant types, merchants and categories. searchProductByIds instead takes one String of ids,
 * and the barcode searches report a single Product.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response;
import com.mividex.core.api.model.CategoriesResponse;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.CategoryResponse;
import com.mividex.core.api.model.CitiesResponse;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.ProductsResponse;

import java.util.List;

public interface CatalogDAO {
    /**
     * Takes the coordinates as doubles, together with merchant type ids and a search term.
     */
    void getCities(double latitude, double longitude, List<String> merchantTypeIds, String searchTerm, Response.Listener<CitiesResponse> listener,
                   Response.ErrorListener errorListener, Context context);

	/**
	 * Filters by merchant type ids, merchant ids and category ids, plus a free-text term.
	 */
	void searchProduct(List<String> merchantTypeIds, List<String> merchantIds, List<String> categoryIds, String searchTerm,
			Response.Listener<ProductsResponse> listener, Response.ErrorListener errorListener, Context context);
	
	/**
	 * includeProducts is a nullable Boolean placed between the type ids and the merchant ids.
	 */
	void getCategories(List<String> merchantTypeIds,Boolean includeProducts,List<String> merchantIds, Response.Listener<CategoriesResponse> listener, Response.ErrorListener errorListener, Context context);

	void searchProductByBarCode( Integer limit, String barCode, Response.Listener<Product> responseListener, Response.ErrorListener errorListener, Context context );
	
	/**
	 * All the ids arrive in one String, not in a list.
	 */
	void searchProductByIds( String productsIds, Response.Listener<ProductsResponse> responseListener, Response.ErrorListener errorListener, Context context );
	
	void getCategoryById(String id, Response.Listener<Category> responseListener,Response.ErrorListener errorListener, Context context);

	void getProductById( String productId, Response.Listener<Product> listener, Response.ErrorListener errorListener, Context context);

	/**
	 * Takes a single category id, while getProducts filters by lists of type, merchant and
	 * category ids.
	 */
	void getProductsByCategoryId( String categoryId, Response.Listener<ProductsResponse> listener, Response.ErrorListener errorListener, Context context);
	void getProducts( List<String> merchantTypeIds, List<String> merchantIds,List<String> categoryIds, Response.Listener<ProductsResponse> listener, Response.ErrorListener errorListener, Context context);
    /**
     * Barcode overload that also takes a merchantId. limit is a nullable Integer in both
     * overloads.
     */
    void searchProductByBarCode( String merchantId, Integer limit, String barCode, Response.Listener<Product> responseListener, Response.ErrorListener errorListener, Context context );
    /**
     * Looks up by product id and reports a CategoryResponse, not the Category that getCategoryById
     * reports.
     */
    void getCategoryByProductId( String productId, Response.Listener<CategoryResponse> responseListener, Response.ErrorListener errorListener, Context context );
}
