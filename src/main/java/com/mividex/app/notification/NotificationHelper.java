/*
 * Turns deep-link URIs and push-notification payloads into navigation intents for the app, and for
 * verification links runs registration or login. A scheme name is resolved case-insensitively
 * through MOSchemeURI, then one of the parsenotificationData overloads builds an Intent with an
 * IntentEnum action and id extras. parseMyOrderURI passes that intent to validateData when the
 * context is a MyOrderActivity. validateData fetches the product or merchant over the API, routes
 * by merchant type through getMerchantByProduct and getCategoryForCinema, and then calls
 * changeFragment. Each asynchronous step toggles the activity's loading view and reports failures
 * through MyOrderStateChangeManager messages.
 */
package com.mividex.app.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.CategoryResponse;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.MerchantsResponse;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.ProductsResponse;
import com.mividex.core.api.utils.Log;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.login.MOLoginActivityExtend;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.profile.settings.SecurityActivity;
import com.mividex.profile.settings.SetPinCodeActivity;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.utils.AppConstant;
import com.mividex.ui.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.ui.v2.wallet.MOWalletMigrationActivity;

import org.json.JSONObject;

public class NotificationHelper {

	/**
	 * Scheme names that deep links and notification payloads may carry. Each constant's string is
	 * the lowercase form matched by fromName, so "ticket" resolves to SHOWTICKET and
	 * "cashless-purchase" to CASHLESSPURCHASE.
	 */
	public enum MOSchemeURI{
		MERCHANT("merchant"),
		MERCHANTEXTERNALID("merchantexternalid"),
		PARKING("parking"),
		MERCHANTTYPE("merchanttype"),
		PRODUCTEXTERNALID("productexternalid"),
		PRODUCT("product"),
		CASHLESSPURCHASE("cashless-purchase"),
		NFCPURCHASE("nfc-purchase"),
		VERIFYREGISTER("verifyregister"),
		VERIFYLOGIN("verifylogin"),
		SHOWTICKET("ticket"),
		FUEL("fuel");


		/**
		 * Lookup from scheme string to constant. The static block below fills it after all
		 * constants exist, which Java guarantees because enum constants are initialised first.
		 */
		private static Map<String, MOSchemeURI> nameToEnumMapping = new HashMap<>();
		static {
			for (MOSchemeURI schemeURIEnum : MOSchemeURI.values()) {
				nameToEnumMapping.put(schemeURIEnum.name, schemeURIEnum);
			}
		}

		private String name;

		MOSchemeURI(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
		/**
		 * Matching is case-insensitive because the input is lowercased and the keys are already
		 * lowercase, so "MerchantType" finds MERCHANTTYPE. Null or unknown names give null, and
		 * callers treat that as "no intent".
		 */
		public static MOSchemeURI fromName(String name) {
			return (name == null) ? null : nameToEnumMapping.get(name.toLowerCase());
		}
	}

	/**
	 * Handles the call from a deep link (from push notification)
	 *
	 * @param uri
	 */
	public static boolean OnNotificationReceived(Uri uri, Context mContext) {
		// Any exception inside, including a failed startActivity, is logged and turns into a false
		// return. True is returned only after an activity has been started.
		try {

			String uriString = null;
			// Stays ACTION_HOME unless the path names a merchant type, merchant or parking, so an
			// unrecognised link still opens the home screen.
			String action = IntentEnum.ACTION_HOME.getActionString();
			Bundle data = null;
			// The Bundle is created only for a non-null uri. Because a non-empty uriString implies
			// a non-null uri, data is never null where it is used below.
			if (uri != null) {
				uriString = uri.toString();
				data = new Bundle();
			}

			if (!TextUtils.isEmpty(uriString)) {

				// format myorder-nfc://scheme/id
				// or myorder-nfc://scheme/id/details
				uriString = uriString.replace("myorder-nfc://", "");
				if (uriString.startsWith("/") && uriString.length() > 1) {
					uriString = uriString.substring(1);
				}
				String[] segments = uriString.split("\\/");

				if (uriString.contains("merchantType")
						|| uriString.contains("merchanttype")) {
					action = IntentEnum.ACTION_MERCHANT_TYPE_LIST_EXTERNAL.getActionString();
				} else if (uriString.contains(MOSchemeURI.MERCHANT.getName())) {
					action = IntentEnum.ACTION_MERCHANT_DETAIL_EXTERNAL.getActionString();
				} else if (uriString.contains(MOSchemeURI.PARKING.getName())) {
					action = IntentEnum.ACTION_PARKING_EXTERNAL.getActionString();
				}

				String id = null;
				if (action.equals(IntentEnum.ACTION_MERCHANT_TYPE_LIST_EXTERNAL.getActionString())) {
					// For a type link the id must be an integer. A value such as "abc" makes
					// Integer.valueOf throw, and the method returns false without starting
					// anything.
					if (segments.length > 1) {
						id = segments[1];
						try {
							MerchantType merchantType = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(
									Integer.valueOf(id));
							data.putSerializable("merchantTypeObject", merchantType);
						} catch (Exception e) {
							Log.e("OnNotificationReceived", e.getMessage());
							return false;
						}
					}
				}

				// Every action takes its id from the second path segment. With a single segment
				// the id extra stays null.
				if (segments.length > 1) {
					id = segments[1];
				}

				// now should have intent
				Intent intent = new Intent(action);

				try {
					// isExternalId is set to true for every action this method builds, so merchant
					// ids from these links are looked up as external ids downstream.
					intent.putExtra("id", id);
					intent.putExtra("isExternalId", true);
				} catch (NumberFormatException e) {
					Log.e("NotificationHelper", e.getLocalizedMessage());
				}

				// adding bundle if it has some
				intent.putExtras(data);

				// start new intent
				mContext.startActivity(intent);
				return true;
			}
		} catch (Exception e) {
			Log.e("NotificationHelper", e.getMessage());
		}
		return false;
	}

	/**
	 * Builds the intent for a push notification whose payload is a JSON object. The id is read
	 * from "id" and, if empty, from "Id". optString yields an empty string when both are missing.
	 * Schemes with no case here (cashless-purchase, nfc-purchase, verifyregister, verifylogin) and
	 * unknown schemes return null. Any exception thrown while building, such as dereferencing a
	 * null data object in the cases that read it directly, also yields null.
	 */
	public static Intent parsenotificationData(String schemeURI, JSONObject data, String notificationSource){

		Intent intent = null;
		String id =null;
		if (data != null){
			id = data.optString("id");
			if (TextUtils.isEmpty(id)){
				id= data.optString("Id");
			}
		}
		try {
			MOSchemeURI uri =  MOSchemeURI.fromName(schemeURI);
			if (uri != null){
				switch (uri){
					case FUEL:
						intent = new Intent(IntentEnum.ACTION_FUEL_PUSH.getActionString());
						intent.putExtra("id", id);
						intent.putExtra("showStationDetail", true);
						break;
					case SHOWTICKET:
						intent = new Intent(IntentEnum.ACTION_TICKETS.getActionString());
						intent.putExtra("showDetailsScreen", true);
						intent.putExtra("TicMerchantIdToOpen",id);
						break;
					case MERCHANT:
						intent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL_EXTERNAL.getActionString());
						intent.putExtra("id", id);
						break;
					// Unlike MERCHANT, this case ignores the common id and reads the merchant's
					// "externalId" field from the payload.
					case MERCHANTEXTERNALID:
						intent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL_EXTERNAL.getActionString());
						String externalId = data.optString("externalId");
						intent.putExtra("isExternalId", true);
						intent.putExtra("id", externalId);
						break;
					case MERCHANTTYPE:
						intent = new Intent(IntentEnum.ACTION_MERCHANT_TYPE_LIST_EXTERNAL.getActionString());
						// Uses optInt, so a missing or non-numeric "Id" becomes 0 and that id is
						// passed to the type lookup.
						MerchantType merchantType = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(data.optInt("Id"));
						intent.putExtra("merchantTypeObject", merchantType);
						break;
					case PARKING:
						intent = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
						String city = data.optString("city");
						if (TextUtils.isEmpty(city)){
							city = data.optString("City");
						}
						intent.putExtra("city", city);
						break;
					case PRODUCT:
						intent = new Intent(IntentEnum.ACTION_PRODUCT_DETAILS.getActionString());
						intent.putExtra("isExternalId",false);
						intent.putExtra("id",id);
						break;
					case PRODUCTEXTERNALID:
						intent = new Intent(IntentEnum.ACTION_PRODUCT_DETAILS.getActionString());
						intent.putExtra("isExternalId",true);
						intent.putExtra("id",id);
						break;
					default:
						break;
				}
			}
		}catch (Exception e){
			Log.e("error",e.getMessage());
			intent = null;
		}
		// The source tag is attached only to a successfully built intent and only when it is
		// non-empty.
		if (intent != null && !TextUtils.isEmpty(notificationSource)) {
			intent.putExtra("notificationSource", notificationSource);
		}
		return intent;
	}

	/*
	 * Handles the call from a deep link (from push notification)
	 * Returns true if it was able to handle it
	 * 
	 * myorder://product/{id}
	 * 
	 * @param uri
	 */
	
	public static boolean parseMyOrderURI(Uri uri, Context mContext) {


		if (uri != null) {
			String uriString = uri.toString();

			if (!TextUtils.isEmpty(uriString)) {

				// format myorder://scheme/id
				// or myorder://product/id/details
				uriString = uriString.replace("myorder://", "");
				if (uriString.startsWith("/") && uriString.length() > 1) {
						uriString = uriString.substring(1);
				}
				String[] segments = uriString.split("\\/");
				Intent intent = null;

				if (segments.length > 1) {
					String scheme = segments[0];
					intent = NotificationHelper.parsenotificationData(scheme, segments[1]);
				} else {
					intent = NotificationHelper.parsenotificationData(segments[0],"");
				}

				// True means an intent was built and handed on. Inside a MyOrderActivity,
				// validateData then loads data asynchronously, so a later lookup failure still
				// leaves this result true.
				if (intent != null) {
					if (mContext instanceof MyOrderActivity) {
						NotificationHelper.validateData(intent, mContext);

					}else {
						mContext.startActivity(intent);
					}

					return true;
				}
			}
		}
		return false;
	}

	public static void parseMyOrderVerificaitonURI(Uri uri, final MyOrderActivity mContext) {

		if (uri != null) {
			String uriString = uri.toString();

			if (!TextUtils.isEmpty(uriString)) {

				// format myorderv://scheme/code
				uriString = uriString.replace("myorderv://", "");
				if (uriString.startsWith("/") && uriString.length() > 1) {
					uriString = uriString.substring(1);
				}
				String[] segments = uriString.split("\\/");

				if (segments.length > 1) {
					String scheme = segments[0];
					NotificationHelper.parseVerificationData(scheme, segments[1], mContext);
				}
			}
		}
	}

	/**
	 * Only VERIFYREGISTER and VERIFYLOGIN do anything. Any other scheme, or a blank code, returns
	 * without a call or any UI change. Both success paths reset the UI to home with a cleared
	 * fragment stack and then refresh session-dependent data.
	 */
	public static void parseVerificationData(final String schemeURI, final String code, final MyOrderActivity activity) {

		MOSchemeURI uri =  MOSchemeURI.fromName(schemeURI);
		if (uri != null){
			switch (uri) {
				case VERIFYREGISTER:
					// Registration verification also needs a stored user name, because the name is
					// sent together with the code.
					if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(MyOrder.getInstance().getUserName())) {
						activity.showLoadingView(true);
						MyOrder.getInstance().verifyRegistration(code, MyOrder.getInstance()
								.getUserName(), new Response.Listener<MOSession>() {

							@Override
							public void onResponse(MOSession session) {
								activity.showLoadingView(false);

								Intent intent = new Intent(IntentEnum.ACTION_HOME.getActionString());
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("clearFragmentStack", true);
								activity.changeFragment(intent);
								// The plot configuration prompt is started only until the
								// application records that it has been seen.
								if(!MyOrderApplication.hasSeenPlotConfigurationNotification())
								{activity.startPushPlotConfiguration();
								}
								// commit() writes the removal synchronously before the login data
								// refresh that follows.
								MOSettingManager.getInstance(activity).getUserSharedPreference().edit()
										.remove("showSuggestions").commit();

								AppUtils.refreshLoginData(session, activity);
								BasketUtils.getShoppingCart(activity);
								// User profile, parking session and story updates are fetched only
								// for a non-anonymous session. The basket is fetched in either
								// case.
								if (!session.isAnonymous()) {
									AppUtils.getUser();
									activity.getParkingSession();
									MyOrderStateChangeManager.getInstance().notifyChange(MyOrderStateChangeManager.EVENT_UPDATE_USER_STORIES);
								}
								// The flag is cleared before SetPinCodeActivity opens, so the
								// pin-code screen appears once per set flag. Without the flag the
								// verified-account message is shown instead.
								if(MOSettingManager.getInstance(activity).getUserSharedPreference().getBoolean("reSetPinCodeIssue",false)){
									SharedPreferences.Editor editor = MOSettingManager.getInstance(activity).getUserSharedPreference()
											.edit();
									editor.putBoolean("reSetPinCodeIssue",false);
									editor.apply();
									Intent setPincodeIntent = new Intent(activity, SetPinCodeActivity.class);
									activity.startActivity(setPincodeIntent);
								}else {
									activity.onNotification(activity.getString(R.string.mofuseraccountverifiedsuccess));
								}

							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								activity.showLoadingView(false);
								activity.onError(error.getMessage());

							}
						}, activity);
					}
					break;
				case VERIFYLOGIN:
					if (!TextUtils.isEmpty(code)) {
						activity.showLoadingView(true);

						// The stored user name is sent as the login name and the link code in the
						// credential position.
						MyOrder.getInstance().login(MyOrder.getInstance().getUserName(), code,
								new Response.Listener<MOSession>() {
									@Override
									public void onResponse(MOSession session) {
										activity.showLoadingView(false);
										Intent intent = new Intent(IntentEnum.ACTION_HOME.getActionString());
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("clearFragmentStack", true);
										activity.changeFragment(intent);
										if(!MyOrderApplication.hasSeenPlotConfigurationNotification())
										{activity.startPushPlotConfiguration();
										}
										MOSettingManager.getInstance(activity).getUserSharedPreference().edit()
												.remove("showSuggestions").commit();

										AppUtils.refreshLoginData(session, activity);

										BasketUtils.getShoppingCart(activity);
										if (!session.isAnonymous()) {
											AppUtils.getUser();
											activity.getParkingSession();
											MyOrderStateChangeManager.getInstance().notifyChange(MyOrderStateChangeManager.EVENT_UPDATE_USER_STORIES);
										}
										// When no "pinCodeIssue" string is stored, a WARNING
										// message that opens SecurityActivity is queued. Otherwise
										// the plain login-success notification is shown.
										if(TextUtils.isEmpty(MOSettingManager.getInstance(activity).getUserSharedPreference().getString("pinCodeIssue",null))){
											MyOrderStateChangeManager.getInstance()
													.putMessageInStack(
															new MONotification(
																	activity.getString(R.string.loginsuccessmsg),
																	MONotification.NotificationType.WARNING,new Intent(activity, SecurityActivity.class)));
										}else {
											activity.onNotification(activity.getString(R.string.loginsuccessful));
										}
										// Wallets are refreshed only after a successful login,
										// never after registration verification.
										verifyWallets(activity);

									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										activity.showLoadingView(false);

										// On failure the login screen opens in verification mode
										// with the error text. Its result returns to this activity
										// under AppConstant.LOGIN_REQUEST_CODE.
										Intent loginIntent = new Intent(activity, MOLoginActivityExtend.class);
										loginIntent.putExtra(MOLoginActivityExtend.START_LOGIN_VERIFICATION, true);
										loginIntent.putExtra(MOLoginActivityExtend.ERROR_MESSAGE, error.getMessage());
										activity.startActivityForResult(loginIntent, AppConstant.LOGIN_REQUEST_CODE);
									}
								}, activity);
					}

					break;
			}
		}
	}

	/**
	 * Shows the loading view, updates wallets, and hides it again on both outcomes. The migration
	 * screen opens only when isPrimaryWalletMinitix() reports true after the update, with extras
	 * marking that the user is logging in and that the info screen should show.
	 */
	private static void  verifyWallets(final MyOrderActivity activity){
		activity.showLoadingView(true);
		MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
			@Override
			public void onResponse(MOWalletsResponse walletsResponse) {
				activity.showLoadingView(false);
				if (MyOrder.getInstance().isPrimaryWalletMinitix()) {
					activity.startActivity(new Intent(activity, MOWalletMigrationActivity.class)
							.putExtra("EXTRA_USER_IS_LOGGING_IN", true)
							.putExtra("SHOW_MIGRATION_INFO_SCREEN", true));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				activity.showLoadingView(false);
				activity.onError(error.getMessage());
			}
		}, activity);
	}

	/**
	 * String-payload counterpart of the JSON overload, used for URI path segments. Every case
	 * except PARKING needs a non-empty data value and otherwise returns null. PARKING always
	 * builds an intent and stores data under "Message". A non-numeric merchant-type value makes
	 * Integer.valueOf throw, which is caught and gives null.
	 */
	public static Intent parsenotificationData(String schemeURI, String data){

		Intent intent = null;
		try {
			MOSchemeURI uri =  MOSchemeURI.fromName(schemeURI);
			if (uri != null){
				switch (uri){
					case MERCHANT:
						if (!TextUtils.isEmpty(data)) {
							intent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL_EXTERNAL.getActionString());
							intent.putExtra("id", data);
						}
						break;
					case MERCHANTEXTERNALID:
						if (!TextUtils.isEmpty(data)) {
							intent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL_EXTERNAL.getActionString());
							intent.putExtra("isExternalId", true);
							intent.putExtra("id", data);
						}
						break;
					case MERCHANTTYPE:
						if (!TextUtils.isEmpty(data)) {
							intent = new Intent(IntentEnum.ACTION_MERCHANT_TYPE_LIST_EXTERNAL.getActionString());
							MerchantType merchantType = ApiManager.getInstance().getMerchantDAO() .getMerchantTypeById(Integer.valueOf(data));
							intent.putExtra("merchantTypeObject", merchantType);
						}
						break;
					case PARKING:
						intent = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
						intent.putExtra("Message", data);
						break;
					case PRODUCT:
						if (!TextUtils.isEmpty(data)) {
							intent = new Intent(IntentEnum.ACTION_PRODUCT_DETAILS.getActionString());
							intent.putExtra("isExternalId", false);
							intent.putExtra("id", data);
						}
						break;
					case PRODUCTEXTERNALID:
						if (!TextUtils.isEmpty(data)) {
							intent = new Intent(IntentEnum.ACTION_PRODUCT_DETAILS.getActionString());
							intent.putExtra("isExternalId", true);
							intent.putExtra("id", data);
						}
						break;
					default:
						break;
				}
			}
		}catch (Exception e){
			Log.e("error",e.getMessage());
			intent = null;
		}
		return intent;
	}

	/**
	 * validate the data received from the intent
	 * 
	 ***/
	public static void validateData(final Intent intent, final Context mContext) {

		// Outside a MyOrderActivity there is no fragment host or loading view, so the intent is
		// started directly with no lookups.
		if (!(mContext instanceof MyOrderActivity)) {
			mContext.startActivity(intent);
			return;
		}

		if (intent != null) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				// An action string unknown to IntentEnum makes fromName return null, and the
				// intent is then dropped without navigation.
				IntentEnum call = IntentEnum.fromName(action);
				if (call != null) {
					switch (call) {
					
						// Product and merchant intents carry only an id, so the object is fetched
						// first and navigation happens in the callback. An empty id means nothing
						// happens for these two actions.
						case ACTION_PRODUCT_DETAILS:
							if (!TextUtils.isEmpty(intent.getStringExtra("id")))
								getProductDetails(intent.getStringExtra("id"),
										intent.getBooleanExtra("isExternalId", false), mContext, intent);
							break;
	
						case ACTION_MERCHANT_DETAIL_EXTERNAL:
							if (!TextUtils.isEmpty(intent.getStringExtra("id")))
								getMerchantDetails(intent.getStringExtra("id"), intent.getBooleanExtra("isExternalId",
										false), mContext, intent);
							break;
	
						default:
							((MyOrderActivity) mContext).changeFragment(intent);
							break;
					}
				}
			}
		}
	}

	/**
	 * Resolves the product and stores it as "productObject" before handing off to
	 * getMerchantByProduct. The loading view shown here stays visible on success until that
	 * merchant lookup answers. External ids use a product search and take the first hit. Internal
	 * ids fetch the product directly. An empty result, a null product or a request error shows
	 * productnotfound.
	 */
	private static void getProductDetails(final String id, final boolean isExternalId, final Context mContext,
			final Intent intent) {

		((MyOrderActivity) mContext).showLoadingView(true);

		if (isExternalId) {

			ApiManager.getInstance().getCatalogDAO()
					.searchProductByIds(id, new Response.Listener<ProductsResponse>() {

						@Override
						public void onResponse(ProductsResponse response) {
							if ((response != null) && (response.getProducts() != null && response.getProducts().size() > 0)){
								// look up the merchant of the product
								Product product = response.getProducts().get(0);
								intent.putExtra("productObject", product);
								getMerchantByProduct(product, mContext, intent);
							}else{
								((MyOrderActivity) mContext).showLoadingView(false);
								String msg = mContext.getResources().getString(R.string.productnotfound);
								MyOrderStateChangeManager.getInstance().showCustomMessage(msg, MONotification.NotificationType.ERROR);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							((MyOrderActivity) mContext).showLoadingView(false);
							String msg = mContext.getResources().getString(R.string.productnotfound);
							MyOrderStateChangeManager.getInstance().showCustomMessage(msg, MONotification.NotificationType.ERROR);
						}

					}, mContext);
		} else {

			ApiManager.getInstance().getCatalogDAO().getProductById(id, new Response.Listener<Product>() {

				@Override
				public void onResponse(Product product) {
					if (product != null){
						intent.putExtra("productObject", product);
						getMerchantByProduct(product, mContext, intent);
					}else{
						((MyOrderActivity) mContext).showLoadingView(false);
						String msg = mContext.getResources().getString(R.string.productnotfound);
						MyOrderStateChangeManager.getInstance().showCustomMessage(msg, MONotification.NotificationType.ERROR);
					}

				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					((MyOrderActivity) mContext).showLoadingView(false);
					String msg = mContext.getResources().getString(R.string.productnotfound);
					MyOrderStateChangeManager.getInstance().showCustomMessage(msg, MONotification.NotificationType.ERROR);
				}
			}, mContext);
		}
	}

	/**
	 * Resolves a merchant and navigates by its type. External ids go through a search that takes
	 * the first merchant. Internal ids use getMerchantDetail, and the result is attached as
	 * "merchantObject" to the original intent.
	 */
	private static void getMerchantDetails(final String id, boolean isExternalId, final Context mContext, final Intent intent) {

		((MyOrderActivity) mContext).showLoadingView(true);

		if (isExternalId) {

			ApiManager.getInstance().getMerchantDAO()
					.getMerchantsByExternalId(1, id, new Response.Listener<MerchantsResponse>() {

						@Override
						public void onResponse(MerchantsResponse response) {
							// validate object
							if (mContext instanceof MyOrderActivity) {
								((MyOrderActivity) mContext).showLoadingView(false);
								// A null response only hides the loading view. An empty merchant
								// list shows merchantnotfound.
								if (response != null) {
									if (response.getMerchants() == null || response.getMerchants().isEmpty()) {
										MyOrderStateChangeManager
												.getInstance()
												.showCustomMessage(
														mContext.getResources().getString(R.string.merchantnotfound), MONotification.NotificationType.ERROR);

									} else {
										Merchant merchant = response.getMerchants().get(0);
										MerchantType merchantType = ApiManager.getInstance().getMerchantDAO()
												.getMerchantTypeById(merchant.getType());

										// Event merchants open a separate event-detail action with
										// the merchant, its type and its id in a new intent. All
										// other types reuse the incoming intent.
										MerchantType.MerchantTypeEnum type = MerchantType.MerchantTypeEnum.fromName(merchantType.getType());

										boolean isEvent = MerchantType.MerchantTypeEnum.EVENT.equals(type);

										if (isEvent) {
											Intent merchantIntent = new Intent(
													IntentEnum.ACTION_EVENT_MERCHANT_DETAIL.getActionString());
											merchantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											merchantIntent.putExtra("merchantTypeObject", merchantType);
											merchantIntent.putExtra("merchantObject", merchant);
											merchantIntent.putExtra("id", merchant.getId());
											((MyOrderActivity) mContext).changeFragment(merchantIntent);
										} else {
											intent.putExtra("merchantObject", merchant);
											((MyOrderActivity) mContext).changeFragment(intent);
										}
									}
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (mContext instanceof MyOrderActivity) {

								((MyOrderActivity) mContext).showLoadingView(false);
								// Request errors show the error's own message, not the
								// merchantnotfound text.
								MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
							}
						}
					}, mContext, false);

		} else {

			ApiManager.getInstance().getMerchantDAO()
					.getMerchantDetail(id, true, true, new Response.Listener<Merchant>() {

						@Override
						public void onResponse(Merchant response) {
							if (mContext instanceof MyOrderActivity) {
								((MyOrderActivity) mContext).showLoadingView(false);
								if (response != null) {
									intent.putExtra("merchantObject", response);

									((MyOrderActivity) mContext).changeFragment(intent);
								} else {
									String msg = mContext.getResources().getString(R.string.merchantnotfound);
									MyOrderStateChangeManager.getInstance().showCustomMessage(msg, MONotification.NotificationType.ERROR);
								}
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (mContext instanceof MyOrderActivity) {

								((MyOrderActivity) mContext).showLoadingView(false);
								MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
							}
						}
					}, mContext, false);

		}
	}

	/**
	 * Fetches the product's merchant and chooses the screen from the merchant type. Cinema
	 * products continue to getCategoryForCinema, event merchants open event detail, and all others
	 * keep the product-detail action with merchant id and type added. When fromName returns null,
	 * the loading view is hidden and nothing else happens.
	 */
	private static void getMerchantByProduct(final Product product, final Context mContext, final Intent intent) {

		// getting merchant for the product to route by its merchant type
		// (cinema, event or other)
		ApiManager.getInstance().getMerchantDAO()
				.getMerchantDetail(product.getMerchantId(), false, false, new Response.Listener<Merchant>() {

					@Override
					public void onResponse(Merchant response) {

						((MyOrderActivity) mContext).showLoadingView(false);
						if (response != null) {
							// Any exception during the type lookup, for example a null
							// MerchantType from getMerchantTypeById, is shown as merchantnotfound
							// rather than propagated.
							try {
								MerchantType merchantType = ApiManager.getInstance().getMerchantDAO()
										.getMerchantTypeById(response.getType());
								MerchantType.MerchantTypeEnum type = MerchantType.MerchantTypeEnum.fromName(merchantType.getType());

								if (type != null) {

									boolean isCinema = MerchantType.MerchantTypeEnum.CINEMA.equals(type);
									boolean isEvent = MerchantType.MerchantTypeEnum.EVENT.equals(type);

									if (isCinema) {
										// The incoming product intent is turned into a cinema-item
										// intent. The "id" set here is the merchant id and is
										// replaced by the product id in getCategoryForCinema.
										intent.setAction(IntentEnum.ACTION_CINEMA_ITEM.getActionString());
										intent.putExtra("merchantTypeObject", merchantType);
										intent.putExtra("merchantObject", response);
										intent.putExtra("id", response.getId());
										getCategoryForCinema(product, intent, mContext);
									} else if (isEvent) {
										Intent merchantIntent = new Intent(
												IntentEnum.ACTION_EVENT_MERCHANT_DETAIL.getActionString());
										merchantIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										merchantIntent.putExtra("merchantTypeObject", merchantType);
										merchantIntent.putExtra("merchantObject", response);
										merchantIntent.putExtra("id", response.getId());
										((MyOrderActivity) mContext).changeFragment(merchantIntent);
									} else {
										// The action stays ACTION_PRODUCT_DETAILS, and
										// "productObject" was already put by getProductDetails.
										intent.putExtra("merchantId", response.getId());
										intent.putExtra("merchantTypeObject", merchantType);
										intent.putExtra("merchantType", type);
										((MyOrderActivity) mContext).changeFragment(intent);
									}
								}

							} catch (Exception e) {
								String msg = mContext.getResources().getString(R.string.merchantnotfound);
								MyOrderStateChangeManager.getInstance().showCustomMessage(msg, MONotification.NotificationType.ERROR);
							}
						} else {
							String msg = mContext.getResources().getString(R.string.merchantnotfound);
							MyOrderStateChangeManager.getInstance().showCustomMessage(msg, MONotification.NotificationType.ERROR);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (mContext instanceof MyOrderActivity) {

							((MyOrderActivity) mContext).showLoadingView(false);
							MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
						}
					}
				}, mContext, false);

	}

	/**
	 * Shows the loading view again, because getMerchantByProduct hid it before calling here.
	 * Navigation happens only on success. On error only the message is shown and no screen is
	 * opened.
	 */
	private static void getCategoryForCinema(final Product product, final Intent intent, final Context mContext) {

		((MyOrderActivity) mContext).showLoadingView(true);

		ApiManager.getInstance().getCatalogDAO().getCategoryByProductId(product.getId(),
				new Response.Listener<CategoryResponse>() {

					@Override
					public void onResponse(CategoryResponse categoryResponse) {

						((MyOrderActivity) mContext).showLoadingView(false);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Only the first category's parent id is passed on. With no categories the
						// intent lacks "parent_id" but navigation still happens.
						if (categoryResponse != null && categoryResponse.getCategories() != null
								&& categoryResponse.getCategories().size() > 0) {
							Category category = categoryResponse.getCategories().get(0);
							intent.putExtra("parent_id", category.getParentId());
						}
						// Overwrites the merchant id stored under "id" by getMerchantByProduct, so
						// the cinema screen receives the product id.
						intent.putExtra("id", product.getId());
						((MyOrderActivity) mContext).changeFragment(intent);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
						((MyOrderActivity) mContext).showLoadingView(false);
					}
				}, mContext);
	}
}
