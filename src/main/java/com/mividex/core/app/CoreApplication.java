/*
 * Sets up the shared order library when the application starts: it stores the application context
 * in a static field, creates the state and settings singletons, builds the HTTP client, then sets
 * environment, keys, base URL, messages and payment options through refreshEnvironment. It also
 * serves as the library's login listener. Analytics trackers are created lazily per tracker name
 * and cached in a static map, and they read the stored context, so it must be set first.
 */
package com.mividex.core.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mividex.core.IntentEnum;
import com.mividex.core.R;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.ga.TrackerNameEnum;
import com.mividex.core.state.MyOrderStateChangeManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.storage.MOStorage;
import nl.mividex.lib.ui.v2.login.LoginStateListener;

public class CoreApplication extends Application implements LoginStateListener {
  private static Context mContext;
  public static boolean isAppRunning = false;
  private static Map<TrackerNameEnum, Tracker> mTrackers = new HashMap<TrackerNameEnum, Tracker>();

  @Override
public void onCreate() {
    super.onCreate();
    
    // Set before anything else, because getTracker and the analytics callbacks read this static
    // context.
    CoreApplication.setAppCotext(getApplicationContext());

    MyOrderStateChangeManager.getInstance();
    MOSettingManager.getInstance(CoreApplication.this);
    
    // Only the package name checked here builds the client with the flag set to true; every other
    // package passes false.
    if (!getApplicationContext().getPackageName().equals("com.mividex.app")) {
      MyOrder.getInstance().buildHttpClient(mContext, false);
    } else {
      MyOrder.getInstance().buildHttpClient(mContext, true);
    }
    
    refreshEnvironment(CoreApplication.this, CoreApplication.this);
  }

  public static synchronized void setAppCotext(Context mContextt) {
    CoreApplication.mContext = mContextt;
  }

  public static Context getAppContext() {
    return CoreApplication.mContext;
  }

  /**
   * Synchronized so concurrent callers cannot build two trackers for one name; the first call per
   * name creates and caches a tracker, and later calls reuse it.
   */
  public static synchronized Tracker getTracker(TrackerNameEnum trackerId) {
    if (!mTrackers.containsKey(trackerId)) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(getAppContext());
      analytics.setLocalDispatchPeriod(60);
      Tracker t = analytics.newTracker(R.xml.global_tracker);
      // For that package the analytics instance runs in dry-run mode, so hits are not sent.
      if (getAppContext().getPackageName().equals("com.mividex.app")) {
        analytics.setDryRun(true);
      }

      mTrackers.put(trackerId, t);
    }
    // Advertising-id collection is switched on at every call, for new and cached trackers alike.
    mTrackers.get(trackerId).enableAdvertisingIdCollection(true);
    return mTrackers.get(trackerId);
  }

  public static boolean isApplicationRunning() {
    return isAppRunning;
  }

  public void setCheckoutManager(Object checkoutManager) {
  }

  /**
   * Static so it can be rerun with any context; it always selects the live environment and the
   * prod key and secret resources, and passes those same values on to ApiManager.
   */
  public static void refreshEnvironment(final Context mContext, LoginStateListener loginStateListener) {
   
    MyOrder myOrder = MyOrder.getInstance();
    myOrder.setCredentialStorage(new MOStorage(mContext.getApplicationContext()));
    myOrder.setEnvironment(MyOrder.MyOrderEnvironment.MyOrderEnvironmentLive);
    String apiKey;
    String apiSecret;

    apiKey = mContext.getResources().getString(R.string.prod_key);
    apiSecret = mContext.getResources().getString(R.string.prod_sec);

    myOrder.setApiKey(apiKey);
    myOrder.setApiSecret(apiSecret);
    
    myOrder.setAnalyticsListener(new PaymentAnalyticsListener() {
			
			@Override
			public void logScreenName(String screenName) {
				GAHelper.logScreen(screenName,getAppContext());
			}
			
			@Override
			public void logEvent(String category, String action, String lablel) {
				// While the checkout order type is FUEL, every event is filed under the fuel
				// category instead of the category the library supplies.
				GAHelper.logEvent((CheckoutManager.getInstance().getOrderType()==CheckoutManager.CheckoutOrderType.FUEL)?AnalyticsEventCategory.FUEL.getName():category, action, lablel, getAppContext());
			}
		});

    // ApiManager stores this default only when no environment was chosen; a stored choice wins.
    ApiManager.init("https://api.orderservice.example/api/v1/", mContext.getApplicationContext(),
    		"YOUR_USER_KEY",
    		"YOUR_USER_SECRET",
        apiKey, apiSecret);
    // The library follows the chosen environment.
    myOrder.getMoApiConnection().setBaseURL(ApiManager.getInstance().getBaseUrl());

    myOrder.getMoApiConnection().setErrorMessage(mContext.getResources().getString(R.string.generalerror));
    myOrder.getMoApiConnection()
        .setInternetNotAvailableMessage(mContext.getResources().getString(R.string.msg_internet_not_available));

    myOrder.setUrlScheme(mContext.getResources().getString(R.string.url_scheme));

    // Three payment options are offered, PYF, WITHDRAW and AUTO, each with its own number, flag
    // and display strings.
    final Set<PaymentOption> options = new HashSet<PaymentOption>();
    options.add(new PaymentOption(PaymentProviderType.PYF.getType(), 1, true,
        mContext.getResources().getString(R.string.minitixdescription), "Smart Wallet"));
    options.add(new PaymentOption(PaymentProviderType.WITHDRAW.getType(), 8, true,
        mContext.getResources().getString(R.string.withdrawwallet), mContext.getResources().getString(R.string.withdraw)));
    options.add(new PaymentOption(PaymentProviderType.AUTO.getType(), 7, true, mContext.getResources().getString(R.string.automaticcharge), mContext.getString(R.string.automaticcharge)));
    myOrder.setConfiguredPaymentOptions(options);

    // This listener receives login and logout events; onCreate passes the application itself.
    myOrder.setLoginStateListener(loginStateListener);
  }

  @Override
  public void loginDone(MOSession moSession) {
    // After a login the library is configured again and the stored showSuggestions preference is
    // removed.
    MyOrder.getInstance().configure(CoreApplication.mContext, null, null);
    MOSettingManager.getInstance(mContext).getUserSharedPreference().edit().remove("showSuggestions").commit();
  }

  @Override
  public void logout(boolean manualLogout) {
    // Logout is handed to whichever activity handles the logout action, with manuallyUserLogout
    // telling it whether the user asked for it.
    Intent i = new Intent(IntentEnum.ACTION_LOGOUT.getActionString());
    i.putExtra("manuallyUserLogout", manualLogout);
    // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK, since
    // there is no existing task to join.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);

    MOSettingManager.getInstance(mContext).getUserSharedPreference().edit().remove("showSuggestions").commit();

  }
}
