/*
 * Defines shared constants: an item-per-page count, a search delay, fixed addresses and contact
 * details, MIME types, and key strings for preferences and intent extras. BasketUtils uses
 * PRODUCT_OBJECT, MERCHANT_TYPE and IMAGE_ID as extra keys for the product detail intent, and the
 * settings screen uses PREFERENCE_KEY_EMAIL and SETTINGS_REQUEST_CODE.
 */
package com.mividex.horica.utils;

public interface HoricaConstant {

	/**
	 * Fields of an interface are implicitly public, static and final, so these four without those
	 * modifiers are constants just like the rest.
	 */
	public int ITEM_PER_PAGE = 30;
	public long SEARCH_TRIGGER_DELAY_IN_MS = 400;
	public int SINGLE_SLECTION_OPTION_DIALOG_FRAGMENT = 11199;
	public int MULTI_SELECTION_OPTION_DIALOG_FRAGMENT = 11188;

	public static final String URL_CONDITION_MYORDER = "https://www.orderapp.example/voorwaarden";
	public static final String URL_CONDITION_WIRECARD = "http://docs.google.com/gview?embedded=true&url=https://www.orderapp.example/voorwaarden/Wirecard_Terms_and_Conditions.pdf";
	public static final String URL_POLICY_MYORDER = "https://www.orderapp.example/privacy_policy";

	public static final String TEL_NO = "+31200000000";
	public static final String EMAIL_ID = "info@orderapp.example";
	/**
	 * These three values are MIME type strings.
	 */
	public static final String EMAIL_TEXT_PLAIN_TYPE = "text/plain";
	public static final String EMAIL_TEXT_HTML_TYPE = "text/html";
	public static final String IMAGE_TYPE = "image/png";


	/**
	 * Used both as the checkbox preference key on the settings screen and as the key copied into
	 * ApiManager's user preference store, so the two stores stay in step under one name.
	 */
	public static final String PREFERENCE_KEY_EMAIL = "pref_key_mail";
	
	public static final String IS_APP_RUNNING_FIRSTTIME = "appRunningFirstTime";
	
	public static final String URL = "URL";
	public static final String WEB_URL = "http://orderapp.example";
	/**
	 * Key for the MerchantTypeEnum extra set by showProductDetails; the merchant type object
	 * itself goes under a separate literal key.
	 */
	public static final String MERCHANT_TYPE = "merchantType";
	public static final String OFFER_OBJECT = "selectedOffer";

	public static final String COUPON_OBJECT = "couponObject";
	public static final String ORDER_ITEM_OBJECT = "order_item_object";

	public static final String PRODUCT_OBJECT = "productObject";
	public static final String MERCHANT_OBJECT = "merchantObject";
	public static final String MERCHANT_TYPE_ID = "merchantTypeId";
	public static final String IMAGE_ID = "imageID";
	public static final String EVENT_ID = "eventId";
	public static final String ID_MEAL = "mealId";
	public static final String MERCHANT_NAME = "merchantName";
	public static final String FILM = "Film";
	public static final String MEAL = "meal";
	public static final String EVENT_VOUCHER = "EventVoucher";

	public static final String STC_EVENT_PERFORMANCE_OBJ = "stcEventPerformanceObj";
	public static final String SELECTED_PRODUCT_OPTION_VALUE = "selectedProductOptionValue";
	public static final String POLICY_Item = "policyItem";
	public static final String BESTELTIJDEN_TITLE = "Besteltijden";
	public static final String VOUCHER = "Voucher";
	public static final String URL_FAQ = "https://www.orderapp.example/faq";
	/**
	 * Unlike the neighbouring address constants, this is a relative path, not a full address.
	 */
	public static final String URL_MERCHANT_TERMS = "static-info-server/our-merchants";

	public static final int MAX_PAGER_OFFER_SIZE = 5;
	public static final String offerMerchantCount = "MerchantCount";

	public static final String PRODUCT_OPTION = "productOption";
	public static final String PARENT_ID = "parent_id";
	public static final String SHOW_WELCOME_SCREEN = "showWelcomeScreen";

	public static final String IS_EXTERNALID = "isExternalId";
	public static final String IS_MIGRATED = "IS_MIGRATED";
	public static final int SCAN_LIMIT = 1;
	/**
	 * EnvironmentChangeActivity passes 123 to finishActivity on back, which finishes any activity
	 * it started with that request code.
	 */
	public static final int SETTINGS_REQUEST_CODE = 123;
	
}
