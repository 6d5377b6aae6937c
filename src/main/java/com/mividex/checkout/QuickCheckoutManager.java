/*
 * Runs a one-tap checkout that pays an order with the user's stored default payment method, and
 * falls back to MOPaymentActivity when that method cannot be used directly. startCheckout stores
 * the activity, callback and arguments in a shared singleton, checks login and email verification,
 * and decides between the direct path and the payment screen, checking the wallet balance first
 * when the wallet is the default. On the direct path, doCheckout creates the order for the current
 * order type and handleOrder starts the iDEAL, PayPal or wallet transaction. Results come back
 * through the MOPaymentStateListener methods, which rely on the state that startCheckout and
 * handleOrder set earlier.
 */
package com.mividex.checkout;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.ParkingCheckout;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.checkout.CheckoutManager.CheckoutOrderType;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.login.MOLoginActivityExtend;
import com.mividex.mofuel.FuelCheckoutManager;
import com.mividex.mofuel.FuelErrorActivity;
import com.mividex.parking.checkout.ParkingCheckoutManager;
import com.mividex.ui.utils.AppConstant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.model.MOWalletSetting;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.paymentprovider.v2.auto.MOAutoRechargeTransaction;
import nl.mividex.lib.paymentprovider.v2.card.MOCardTransaction;
import nl.mividex.lib.paymentprovider.v2.creditcard.MOCreditCardTransaction;
import nl.mividex.lib.paymentprovider.v2.ideal.MOIdealTransaction;
import nl.mividex.lib.paymentprovider.v2.minitix.MOPayYourFriendTransaction;
import nl.mividex.lib.paymentprovider.v2.minitix.MOWalletTransaction;
import nl.mividex.lib.paymentprovider.v2.paypal.MOPayPalTransaction;
import nl.mividex.lib.paymentprovider.v2.withdraw.MOWithdrawTransaction;
import nl.mividex.lib.storage.MOStorage;
import nl.mividex.lib.ui.v2.MOBaseActivityInterface;
import nl.mividex.lib.ui.v2.providers.MOIdealTransactionFragment;
import nl.mividex.lib.ui.v2.providers.MOPayPalTransactionHelper;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.ui.v2.wallet.MOWalletFragment;
import nl.mividex.lib.utils.MOAnalyticsActionName;
import nl.mividex.lib.utils.MOAnalyticsCategoryName;
import nl.mividex.lib.utils.MOAnalyticsLableName;

public class QuickCheckoutManager implements MOPaymentStateListener, PaymentAnalyticsListener {
	/**
	 * Activity from the latest startCheckout, used by every later callback to start activities,
	 * build dialogs and read strings; null until startCheckout runs.
	 */
	private FragmentActivity currentContext;	
	private MOBaseActivityInterface callback;
	private MOPayPalTransactionHelper moPayPalTransactionHelper;
	private MOOrder currentOrder;
	/**
	 * True between onInitiatePaypalPayment and the next start, failure or cancel callback, as
	 * reported by isPayPalPaymentRunning.
	 */
	private boolean payPalPaymentRunning;
	/**
	 * Kept false, so in the wallet validity check only the balance and the auto-charge setting
	 * decide.
	 */
	public static final boolean REFRESH_WALLETS_BEFORE_TRANSACTION = false;
	/**
	 * Caller's bundle; the balance dialog writes extra keys into it, and onPaymentFailed reads the
	 * fuel station from it.
	 */
	private Bundle arguments;
	/**
	 * Set only by the iDEAL branch of handleOrder, so handleIdealCallback has no effect before
	 * that branch has run.
	 */
	private MOIdealTransactionFragment idealTransactionFragment;
	
	
	/**
	 * Single shared instance; all checkout state lives in its fields, so a new checkout overwrites
	 * the previous one's context, callback and order.
	 */
	private static QuickCheckoutManager self;
	private QuickCheckoutManager(){
		
	}
	
	/**
	 * Drops the shared instance and builds a new one, which discards the stored callback, current
	 * order, iDEAL fragment and PayPal flag.
	 */
	public static QuickCheckoutManager resetCheckoutManager() {
		self = null;
		return getInstance();
	}
	
	/**
	 * Creates the instance on first use and returns the same one afterwards.
	 */
	public static QuickCheckoutManager getInstance() {
		if (self == null) {
			self = new QuickCheckoutManager();
		}
		return self;
	}
	
	
	/**
	 * Asks the pending iDEAL fragment to re-check its transaction status, for example when control
	 * returns from the bank.
	 */
	public void handleIdealCallback(){
		if (idealTransactionFragment!=null) {
			idealTransactionFragment.checkStatus();
		}
	}
	
	
	
	/**
	 * Entry point; passes everything unchanged to startCheckoutAfterBalanceCheck.
	 */
	public void startCheckout(List<Map<String, String>> params, MOBaseActivityInterface callback, Bundle arguments, FragmentActivity context){
		startCheckoutAfterBalanceCheck(params, callback, arguments, context);
	}

	/**
	 * The fields are stored before any branch runs because the asynchronous wallet and payment
	 * callbacks read them later, not the parameters.
	 */
	private void startCheckoutAfterBalanceCheck(final List<Map<String, String>> params, MOBaseActivityInterface callback, final Bundle arguments, final FragmentActivity context) {
		this.callback = callback;
		this.currentContext=context;
		this.arguments=arguments;
		
		// Quick checkout is on only when the stored flag equals "true" ignoring case; a missing or
		// any other value routes to the payment screen.
		MOStorage storage = new MOStorage(context);
		String enabledString = storage.get("useDefaultPaymentMethod");
		boolean enabled = false;
		if (enabledString != null && enabledString.equalsIgnoreCase("true"))
			enabled = true;
		
		// Without a valid login, the login screen opens in non-verification mode and checkout
		// stops here; the result arrives under LOGIN_REQUEST_CODE.
		if (!MyOrder.getInstance().isValidLogin()) {
			Intent intent = new Intent(context, MOLoginActivityExtend.class);
			intent.putExtra(MOLoginActivityExtend.START_LOGIN_VERIFICATION, false);
			intent.putExtra(MOLoginActivityExtend.ERROR_MESSAGE, "Voordat je betalingen kan doen, moet je je eerst registreren.");
			context.startActivityForResult(intent, AppConstant.LOGIN_REQUEST_CODE);
		}
		else if (!MyOrder.getInstance().isEmailVerified() &&  !TextUtils.isEmpty(MyOrder.getInstance().getEmailAddress())) {
			// A known but unverified email address opens the login screen in verification mode,
			// again ending this call.
			Intent intent = new Intent(context, MOLoginActivityExtend.class);
			intent.putExtra(MOLoginActivityExtend.START_LOGIN_VERIFICATION, true);
			intent.putExtra(MOLoginActivityExtend.ERROR_MESSAGE, "Voordat je betalingen kan doen, moet je eerst je e-mail verifiëren.");
			context.startActivityForResult(intent, AppConstant.LOGIN_REQUEST_CODE);
		}
		else {
			// execWalletCheck means the default method can run without the payment screen;
			// methodAllowed turns false when the caller excludes that method.
			boolean execWalletCheck = false;
			boolean methodAllowed = true;
			if (enabled) {
						// iDEAL qualifies only when a last selected bank is stored; PayPal and
						// wallet always qualify; any other provider value leaves the flag false.
						String provider = storage.get("defaultPaymentMethod");
						if (provider.equals(PaymentProviderType.IDEAL.getType())){
							if (MyOrder.getInstance().getCredentialStorage().get("lastSelectedBank") != null)
								execWalletCheck = true;
						}
						else if (provider.equals(PaymentProviderType.PP.getType()) || provider.equals(PaymentProviderType.WALLET.getType())){
							execWalletCheck = true;
						}
						// Excluded providers are matched ignoring case, and a match both blocks
						// the direct path and asks the payment screen to show the other options.
						if (arguments != null && arguments.containsKey("excludedPaymentProviders"))
							for (String prov : arguments.getStringArrayList("excludedPaymentProviders")){
								if (prov.equalsIgnoreCase(provider)){
									execWalletCheck = false;
									methodAllowed = false;
								}
								
							}
			}
			
			// Any non-event order whose selected fulfillment method carries extra info always goes
			// through the payment screen.
			if (CheckoutManager.getInstance().getOrderType() != CheckoutOrderType.EVENT &&
					ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod()!=null &&
					ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod().getFulFillmentExtraInfo().size()>0 ){
				execWalletCheck = false;
			}
			
			if (execWalletCheck) {
				String provider = storage.get("defaultPaymentMethod");
				// Only the wallet needs a balance check; PayPal and iDEAL go straight to
				// doCheckout further down.
				if (provider.equals(PaymentProviderType.WALLET.getType())){
							BigDecimal balance = MyOrder.getInstance().getPrimaryWallet().getBalance();
							BigDecimal paybalance=new BigDecimal(getAmountToPay());
							// For example, a balance of 5.00 against an amount of 7.50 gives
							// compareTo -1, so the wallet counts as too low.
							final boolean isWalletTooLow = (balance.compareTo(paybalance) < 0);
							
							
							MOWalletTransaction trans = new MOWalletTransaction();
							// Wallet settings are fetched asynchronously; an auto-charge wallet is
							// accepted even when the balance is too low.
							trans.getAccountSettings(new Listener<MOWalletSetting>(){
								
								@Override
								public void onResponse(MOWalletSetting response) {

									boolean validWallet=!isWalletTooLow || REFRESH_WALLETS_BEFORE_TRANSACTION  || response.isAutoCharge();
									if (validWallet) {
										doCheckout(params, context);
									}
									else {
										// A low balance without auto-charge shows a dialog with
										// three choices: top up, pay another way, or cancel.
										final Dialog dialog = new Dialog(currentContext);
										dialog.setTitle(currentContext.getString(R.string.balancepopuptitle));
										
										View view = LayoutInflater.from(currentContext).inflate(R.layout.balance_dialog, null);
										dialog.setContentView(view);
										
										OnClickListener listener = new OnClickListener() {
											@Override
											public void onClick(View v) {

												// Top up opens the payment screen with forceCharge
												// set, writing that key into the caller's arguments
												// bundle when one exists.
												if (v.getId() == R.id.charge) {
													dialog.dismiss();
													Intent intent = new Intent(context, MOPaymentActivity.class);
													if (arguments != null){
														arguments.putBoolean("forceCharge", true);
														intent.putExtras(arguments);
													}
													else{
														Bundle args = new Bundle();
														args.putBoolean("forceCharge", true);
														intent.putExtras(args);
													}
													context.startActivity(intent);
												}	
												else if (v.getId() == R.id.other) {
													// Pay another way opens the payment options with the
													// order price picked by order type, and the result
													// returns under request code 7331.
													dialog.dismiss();
													Intent intent = new Intent(context, MOPaymentActivity.class);
													MOPrice price = null;
													switch (CheckoutManager.getInstance().getOrderType()) {
													case FUEL:
														price=FuelCheckoutManager.getInstance().getMOOrder().getPrice();
														break;
													case PARKING:
														price=ParkingCheckoutManager.getInstance().getMOOrder().getPrice();
														break;
													default:
														// Basket orders build the price from the shopping
														// cart total's amount and currency.
														price=new MOPrice(ApiManager.getInstance().getBasketDAO().getShoppingCart().getTotal().getAmount().doubleValue(), ApiManager.getInstance().getBasketDAO().getShoppingCart().getTotal().getCurrency());
														break;
													}
													if (arguments != null){
														arguments.putBoolean("showPaymentOptions", true);
														arguments.putSerializable(MOPrice.class.getName(),price);
														intent.putExtras(arguments);
													}
													else{
														Bundle args = new Bundle();
														args.putBoolean("showPaymentOptions", true);
														args.putSerializable(MOPrice.class.getName(),price);
														intent.putExtras(args);
													}
													context.startActivityForResult(intent,7331);
												}
												else if (v.getId() == R.id.cancel) {
													// Cancel only closes the dialog, so no order is
													// created.
													dialog.dismiss();
												}
											}
										};
										
										view.findViewById(R.id.charge).setOnClickListener(listener);
										view.findViewById(R.id.other).setOnClickListener(listener);
										view.findViewById(R.id.cancel).setOnClickListener(listener);
										
										dialog.show();
									}
								} 
							}, new ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// When the wallet settings cannot be loaded, checkout still
									// goes ahead.
									doCheckout(params, context);
								}
							}, context);
				}
				else {
					doCheckout(params, context);
				}
			}
			else {
				// Payment-screen path, taken when quick checkout is off, the default cannot run
				// directly, or the fulfillment rule above applies.
				Intent intent = new Intent(context, MOPaymentActivity.class);
				
				MOPrice price = null;
				switch (CheckoutManager.getInstance().getOrderType()) {
				case FUEL:
					price=FuelCheckoutManager.getInstance().getMOOrder().getPrice();
					//add excluded payment methods
					ArrayList<String> fuelexcludedmethods = new ArrayList<>();
					// For fuel orders, the station's excluded providers are turned into type
					// strings, which replace any excludedPaymentProviders list already in the
					// caller's arguments.
					for (PaymentProvider pay: FuelCheckoutManager.getInstance().getFuelOrder().getStation().getExcludedPaymentProviders()){
						fuelexcludedmethods.add(pay.getType());
					}
					if (arguments!=null)
						arguments.putStringArrayList("excludedPaymentProviders", fuelexcludedmethods);
					else intent.putExtra("excludedPaymentProviders", fuelexcludedmethods);
					break;
				case PARKING:
					price=ParkingCheckoutManager.getInstance().getMOOrder().getPrice();
					break;
				default:
					price=new MOPrice(ApiManager.getInstance().getBasketDAO().getShoppingCart().getTotal().getAmount().doubleValue(), ApiManager.getInstance().getBasketDAO().getShoppingCart().getTotal().getCurrency());
					break;
				}
				// The price travels under the MOPrice class name key, either inside the caller's
				// arguments or as a single extra.
				if (arguments != null){
					arguments.putSerializable(MOPrice.class.getName(), price);
					intent.putExtras(arguments);
				}
				else
					intent.putExtra(MOPrice.class.getName(), price);
				
				// A default method the caller excluded makes the payment screen show its options
				// and flag the method as not allowed.
				if (!methodAllowed) {
					intent.putExtra("showPaymentOptions", true);
					intent.putExtra("methodAllowed", false);
				}
					
				context.startActivity(intent);
			}
		}
		
	}
	/**
	 * Fuel and parking read the amount from their own MOOrder; other orders prefer
	 * CheckoutManager's v2 order and fall back to the basket total.
	 */
	private Double getAmountToPay() {
		switch (CheckoutManager.getInstance().getOrderType()) {
		case FUEL:
			return FuelCheckoutManager.getInstance().getMOOrder().getPrice().getAmount();
		case PARKING:
			return ParkingCheckoutManager.getInstance().getMOOrder().getPrice().getAmount();
		default:
			if (CheckoutManager.getInstance().getMOOrderV2() != null) {
				return CheckoutManager.getInstance().getMOOrderV2().getPrice().getAmount();
			}
			return ApiManager.getInstance().getBasketDAO().getShoppingCart().getTotal().getAmount();
		}
	}
	
	/**
	 * Shows progress, then creates the order for the current order type; every branch dismisses
	 * progress before calling handleOrder or reporting an error.
	 */
	private void doCheckout(List<Map<String, String>> params, final FragmentActivity context) {
		callback.showProgressDialog();
		switch (CheckoutManager.getInstance().getOrderType()) {
		case FUEL:
			// Fuel orders already exist in FuelCheckoutManager, so no server call is made.
			callback.dismissProgressDialog();
			handleOrder(FuelCheckoutManager.getInstance().getMOOrder());
			break;
		case PARKING:
			// Parking starts the session on the server with its id and licence plate; the reply's
			// order id and the session id complete the stored MOOrder.
			ApiManager.getInstance().getParkingSessionDAO().startParking(ParkingCheckoutManager.getInstance().getParkingSession().getId(), ParkingCheckoutManager.getInstance().getLicensePlate(), new Listener<ParkingCheckout>() {

				@Override
				public void onResponse(ParkingCheckout response) {
					callback.dismissProgressDialog();
					MOOrder moOrder = ParkingCheckoutManager.getInstance().getMOOrder();
					moOrder.setId(response.getOrderId());
					moOrder.setExternalOrderId(ParkingCheckoutManager.getInstance().getParkingSession().getId());
					ParkingCheckoutManager.getInstance().setMOOrder(moOrder);
					handleOrder(moOrder);
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					callback.dismissProgressDialog();
					callback.onError(error.getMessage());
				}
			}, currentContext);
			break;
		default:
			// Basket orders are checked out with the caller's params; a null reply only dismisses
			// progress, so no payment starts.
			ApiManager.getInstance().getBasketDAO().checkoutShoppingCart(params, new Listener<Order>() {
				
				@Override
				public void onResponse(Order response) {
					callback.dismissProgressDialog();
					
					if (response!=null){
						MOOrder order = new MOOrder();
						order.setId(response.getId());
						// The price is set only when the server returned a total.
						if (response.getTotal()!=null)
							order.setPrice(new MOPrice(response.getTotal()));
						
						// The external id is the order number, or the external id when the order
						// number is empty.
						if (TextUtils.isEmpty(response.getOrderNumber()))
							order.setExternalOrderId(response.getExternalId());
						else
							order.setExternalOrderId(response.getOrderNumber());
						
						handleOrder(order);
						
					}
				}
			} , new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					callback.dismissProgressDialog();
					callback.onError(error.getMessage());
				}
			}, currentContext);
			
		}
	}
	
	
	
	
	
	
	private void handleOrder(final MOOrder moOrder) {
		// Stored for onPaymentFailed and onPaymentCancelled, which reopen the payment options with
		// this order.
		currentOrder=moOrder;
			MOStorage storage = new MOStorage(currentContext);
			// The default provider is read again here; a provider matching none of the branches
			// below starts no payment.
			String provider = storage.get("defaultPaymentMethod");
			
			if (provider.equals(PaymentProviderType.IDEAL.getType())){
				// Without a stored bank the iDEAL branch does nothing, although progress has
				// already been dismissed.
				if (MyOrder.getInstance().getCredentialStorage().get("lastSelectedBank") != null) {
					MOIdealTransaction trans = new MOIdealTransaction();
					Bundle arg = new Bundle();
					arg.putString("screenTitle", trans.getInfo().getDisplayName());
					arg.putString(PaymentProvider.class.getSimpleName(), trans.getInfo().getType());
					// The fragment class name is the simple class name of a new transaction for
					// this provider type with "Fragment" appended.
					arg.putString("FragmentClass", MyOrder.getInstance().newTransactionForProvider(trans.getInfo().getType()).getClass().getSimpleName() + "Fragment");
					arg.putSerializable(MOOrder.class.getSimpleName(), moOrder);
					idealTransactionFragment = new MOIdealTransactionFragment();
					idealTransactionFragment.setArguments(arg);
					// The action label is "fuel" or "parking" for those order types, and "order"
					// otherwise.
					String action = "order";
					
					if (CheckoutManager.getInstance().getOrderType()==CheckoutOrderType.FUEL) action="fuel";										
					else if (CheckoutManager.getInstance().getOrderType()==CheckoutOrderType.PARKING) action="parking";		
					
					// This manager is passed as listener, so the iDEAL result arrives in the
					// onPayment methods.
					idealTransactionFragment.startTransactionProgrammatically(currentContext, this,action, true);
				}
				
		
			}
			
			else if (provider.equals(PaymentProviderType.PP.getType())){
						// PayPal needs only the title, provider type and order; doPayPalPayment
						// does the rest.
						MOPayPalTransaction trans = new MOPayPalTransaction();
						Bundle arg = new Bundle();						
						arg.putString("screenTitle", trans.getInfo().getDisplayName());
						arg.putString(PaymentProvider.class.getSimpleName(), trans.getInfo().getType());
						arg.putSerializable(MOOrder.class.getSimpleName(), moOrder);
						doPayPalPayment(arg);
			}
			
			else if (provider.equals(PaymentProviderType.WALLET.getType())){
				// The wallet fragment gets this manager as callback; when its transaction
				// responds, an analytics event is logged, both progress dialogs close and success
				// is reported with the transaction, so the confirmation text matches its type.
				final MOWalletTransaction trans = (MOWalletTransaction) MyOrder.getInstance().newTransactionForProvider(PaymentProviderType.WALLET.getType());
				final MOWalletFragment fragment = new MOWalletFragment();
				Bundle arg=new Bundle();
				arg.putString("screenTitle", trans.getInfo().getDisplayName());
				arg.putString(PaymentProvider.class.getSimpleName(), trans.getInfo().getType());
				arg.putString("FragmentClass", MyOrder.getInstance().newTransactionForProvider(trans.getInfo().getType()).getClass().getSimpleName() + "Fragment");
				arg.putSerializable(MOOrder.class.getSimpleName(), moOrder);
				fragment.setArguments(arg);
				fragment.setOrder(moOrder);
				fragment.setActivity(currentContext);
				fragment.setCallback(this);
				fragment.performTransaction(trans, new Listener() {
					@Override
					public void onResponse(Object response) {
						logEvent(MOAnalyticsCategoryName.ORDER.getName(), MOAnalyticsActionName.PAYMENT_AGREED.getName(), MOAnalyticsLableName.SMART_WALLET.getName());
						callback.dismissProgressDialog();
						fragment.dismissProgressDialog();						
						Bundle arg = new Bundle();
						arg.putSerializable(MOTransaction.class.getName(), trans);						
						onPaymentSuccess(trans.getInfo(), arg, currentContext.getString(R.string.paymentcompleted));
					}
				});
			}
	}
	
	
	
	/**
	 * Each call shows progress and replaces any earlier PayPal helper; the helper reports back
	 * through this listener and the stored callback.
	 */
	public void doPayPalPayment(Bundle arg) {
		callback.showProgressDialog();
		moPayPalTransactionHelper = new MOPayPalTransactionHelper(currentContext, arg, this, callback);
		moPayPalTransactionHelper.startTransaction();
	}
	
	@Override
	public void logScreenName(String screen) {
		GAHelper.logScreen(screen, currentContext);
	}
	
	/**
	 * For fuel orders every event is logged under the fuel category, whatever category the caller
	 * passed.
	 */
	@Override
	public void logEvent(String category, String action, String lable) {
		if (CheckoutManager.getInstance().getOrderType()==CheckoutOrderType.FUEL) category=AnalyticsEventCategory.FUEL.getName();
		GAHelper.logEvent(category, action, lable, currentContext);
		
	}

    /**
     * Same as the four-argument form with addToBackStack set to true.
     */
    @Override
    public void onPaymentStart(PaymentProvider info,
                               boolean checkOutOrder, Bundle extraData){
    	onPaymentStart(info, checkOutOrder, extraData, true);
    }
    

    /**
     * Runs when a provider is picked: it records the selection, clears the PayPal flag and
     * dismisses progress, then starts PayPal or a wallet payment from extraData; other providers
     * go no further here.
     */
    @Override
    public void onPaymentStart(PaymentProvider info,
    		boolean checkOutOrder, Bundle extraData, boolean addToBackStack){
		if (CheckoutManager.getInstance().getOrderType()==CheckoutOrderType.FUEL) logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.PAYMENT_SELECTED.getName(),PaymentProviderType.fromName(info.getType()).getType());
		CheckoutManager.getInstance().setSelectedPaymentMethod(PaymentProviderType.fromName(info.getType()).getType());
		payPalPaymentRunning=false;
		callback.dismissProgressDialog();
		if (PaymentProviderType.fromName(info.getType())==PaymentProviderType.PP){
			doPayPalPayment(extraData);
		}
		else if (PaymentProviderType.fromName(info.getType())==PaymentProviderType.WALLET){
			final MOWalletTransaction trans = (MOWalletTransaction) MyOrder.getInstance().newTransactionForProvider(PaymentProviderType.WALLET.getType());
			final MOWalletFragment fragment = new MOWalletFragment();
			fragment.setArguments(extraData);		
			// The wallet order comes from extraData here, not from currentOrder.
			fragment.setOrder((MOOrder)extraData.getSerializable(MOOrder.class.getSimpleName()));
			fragment.setActivity(currentContext);
			fragment.performTransaction(trans, new Listener() {
				@Override
				public void onResponse(Object response) {
					logEvent(MOAnalyticsCategoryName.ORDER.getName(), MOAnalyticsActionName.PAYMENT_AGREED.getName(), MOAnalyticsLableName.SMART_WALLET.getName());
					callback.dismissProgressDialog();
					fragment.dismissProgressDialog();						
					Bundle arg = new Bundle();
					arg.putSerializable(MOTransaction.class.getName(), trans);						
					onPaymentSuccess(trans.getInfo(), arg, currentContext.getString(R.string.paymentcompleted));
				}
			});
			
		}
    }
    
    
    
    @Override
    public void onPaymentOptionSelect(PaymentOption info, Bundle extraData){
		
    }

	@Override
	public void onPaymentFailed(PaymentMethod provide,
			String errorMessage, Bundle args) {
		// Fuel orders whose failure type is "PumpReservationFailed" open FuelErrorActivity with
		// the station from the stored arguments; other fuel failures only report the message.
		callback.dismissProgressDialog();
		payPalPaymentRunning=false;
		if (CheckoutManager.getInstance().getOrderType()==CheckoutOrderType.FUEL) {
			if (args != null && args.getString("type", "").equalsIgnoreCase("PumpReservationFailed")) { 
				Intent intent = new Intent(currentContext, FuelErrorActivity.class);
				intent.putExtra("fuelstation", arguments != null ? arguments.getSerializable(FuelStation.class.getSimpleName()) : null);
				currentContext.startActivity(intent);
			}
			else 
				callback.onError(errorMessage);
		}
		else {
				// Other order types report the error and reopen the payment options with
				// currentOrder and its price, so handleOrder must have run before this.
				callback.onError(errorMessage);
				Intent intent = new Intent(currentContext, MOPaymentActivity.class);
				Bundle extra = new Bundle();
				extra.putBoolean("showPaymentOptions", true);
				extra.putSerializable(MOOrder.class.getSimpleName(), currentOrder);
				extra.putSerializable(MOPrice.class.getName(), currentOrder.getPrice());
				intent.putExtras(extra);
				currentContext.startActivity(intent);
				
			
		}
		
	}
	/**
	 * Opens the payment-done action, copies args and adds a "stringText" confirmation; without a
	 * transaction in args, the text falls back to paymentcompleted.
	 */
	@Override
	public void onPaymentSuccess(PaymentMethod provider,
			Bundle args, String message) {
		callback.dismissProgressDialog();
		Intent intent = new Intent(IntentEnum.ACTION_PAYMENT_DONE.getActionString());
		if (args!=null){	
			intent.putExtras(args);
			MOTransaction transaction = (MOTransaction) args.getSerializable(MOTransaction.class.getName());
			intent.putExtra("stringText", getTransactionConfirmationMessage(transaction));
		}		
		currentContext.startActivity(intent);
		
	}
	@Override
	public void onInitiatePaypalPayment() {
		// Set when the PayPal flow starts; the start, failure and cancel handlers clear it.
		payPalPaymentRunning=true;
		
	}
	@Override
	public void onPaymentCancelled(PaymentMethod provide, Bundle args) {
		// Reports the cancellation and reopens the payment options with currentOrder, but without
		// the separate price extra that onPaymentFailed adds.
		callback.onError(currentContext.getResources().getString(R.string.transactioncancelled));
		callback.dismissProgressDialog();
		payPalPaymentRunning=false;
		Intent intent = new Intent(currentContext, MOPaymentActivity.class);
		intent.putExtra("showPaymentOptions", true);
		intent.putExtra(MOOrder.class.getSimpleName(), currentOrder);
		currentContext.startActivity(intent);
	}

	
	public boolean isPayPalPaymentRunning(){
		return payPalPaymentRunning;
	}
	
	/**
	 * Picks the confirmation text by transaction type, taking the first instanceof that matches in
	 * this order; null or any other type gets paymentcompleted.
	 */
	private String getTransactionConfirmationMessage(MOTransaction v2Transaction){
		String string="";
		if (v2Transaction instanceof MOPayYourFriendTransaction){
			string=currentContext.getString(R.string.payfriendscompleted);
		}	
		else if (v2Transaction instanceof MOWithdrawTransaction){
			string=currentContext.getString(R.string.withdrawwalletcompleted);
		}
		else if (v2Transaction instanceof MOAutoRechargeTransaction){
			string=currentContext.getString(R.string.automaticchargecomplete);
		}
		else if (v2Transaction instanceof MOCreditCardTransaction){
			string=currentContext.getString(R.string.chargecompleted);
		}	
		else if (v2Transaction instanceof MOCardTransaction) {
			string=currentContext.getString(R.string.chargecardsuccessmessage);
		}
		else {
			string=currentContext.getString(R.string.paymentcompleted);
		}
		return string;
	}
	
	
}
