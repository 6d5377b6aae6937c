/*
 * Shared string constants held as interface fields, which are implicitly public, static and final.
 */
package com.mividex.horica.utils;

public interface PlaceholderConstant {
	 String POST_MARKER_PLACEHOLDER = "_marker";
	 String POST_LIST_PLACEHOLDER = "_icon";
	 String POST_PRODUCT_DETAIL_PLACEHOLDER = "_placeholder";
	 String POST_MERCHANT_MENU_PLACEHOLDER = "merchantmenu";
}
