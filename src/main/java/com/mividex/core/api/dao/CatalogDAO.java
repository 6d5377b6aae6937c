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

/**
 * Catalog lookups. Every result arrives through the listener and nothing is returned.
 */
public interface CatalogDAO {
    void getCities(double latitude, double longitude, List<String> sources, String query, Response.Listener<CitiesResponse> listener,
                   Response.ErrorListener errorListener, Context context);

	/**
	 * Filters by merchant ids, category ids and external merchant source, plus a free-text term.
	 */
	void searchProduct(List<String> merchantIds, List<String> categoryIds, List<String> externalMerchantSource, String searchTerm,
			Response.Listener<ProductsResponse> listener, Response.ErrorListener errorListener, Context context);
	
	void getCategories(List<String> merchantIds,Boolean includeMerchants,List<String> externalMerchantSource, Response.Listener<CategoriesResponse> listener, Response.ErrorListener errorListener, Context context);

	void searchProductByBarCode( Integer barCodeType, String barCode, Response.Listener<Product> responseListener, Response.ErrorListener errorListener, Context context );
	
	/**
	 * productsIds is one String, unlike the list parameters of the other methods.
	 */
	void searchProductByIds( String productsIds, Response.Listener<ProductsResponse> responseListener, Response.ErrorListener errorListener, Context context );
	
	void getCategoryById(String id, Response.Listener<Category> responseListener,Response.ErrorListener errorListener, Context context);

	void getProductById( String productId, Response.Listener<Product> listener, Response.ErrorListener errorListener, Context context);

	void getProductsByCategoryId( String categoryId, Response.Listener<ProductsResponse> listener, Response.ErrorListener errorListener, Context context);
	void getProducts( List<String> merchantIds, List<String> categoryIds,List<String> externalMerchantSource, Response.Listener<ProductsResponse> listener, Response.ErrorListener errorListener, Context context);
    /**
     * Barcode overload that also takes a merchantId. barCodeType is a nullable Integer in both
     * overloads.
     */
    void searchProductByBarCode( String merchantId, Integer barCodeType, String barCode, Response.Listener<Product> responseListener, Response.ErrorListener errorListener, Context context );
    /**
     * Delivers a CategoryResponse rather than a single Category.
     */
    void getCategoryByProductId( String productId, Response.Listener<CategoryResponse> responseListener, Response.ErrorListener errorListener, Context context );
}
