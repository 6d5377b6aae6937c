/*
 * Routes every navigation request to one of two outcomes: a fragment that replaces the content
 * frame through showFragment, or another activity started with the request's extras. The static
 * sActivity lets other code reach the live screen. The receipt fields carry a fuel order from a
 * transaction request to the later history-detail request raised by the library's list. State and
 * location listeners are held only between onStart and onStop. Logout chains a server logout, an
 * anonymous login and the login state listener before the screens reset.
 */
package com.mividex.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.app.notification.GCMNotificationHelper;
import com.mividex.app.notification.NotificationHelper;
import com.mividex.checkout.MOPaymentActivity;
import com.mividex.checkout.MOPaymentMenuExtendActivity;
import com.mividex.core.BaseActivity;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.ga.lib.GCMRegistrationListener;
import com.mividex.core.ga.lib.RegisterEnum;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.basket.BasketFragment;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.horica.info.AboutFragment;
import com.mividex.horica.info.FAQFragment;
import com.mividex.horica.info.HelpFragment;
import com.mividex.horica.info.InfoFragment;
import com.mividex.horica.info.MerchantTermsFragment;
import com.mividex.horica.info.policy.PolicyFragment;
import com.mividex.horica.info.policy.PolicyItemFragment;
import com.mividex.horica.merchant.MerchantDetailFragment;
import com.mividex.horica.merchant.list.MerchantTypeListFragment;
import com.mividex.horica.merchant.offers.OfferListFragment;
import com.mividex.horica.merchant.offers.SuperMerchantListFragment;
import com.mividex.horica.merchant.web.WebViewMerchantFragment;
import com.mividex.horica.product.ProductDetailFragment;
import com.mividex.loyaltycard.AddLoyaltyCardActivity;
import com.mividex.loyaltycard.LoyaltyCardFragment;
import com.mividex.mofuel.FuelCheckoutManager;
import com.mividex.mofuel.FuelErrorActivity;
import com.mividex.mofuel.FuelOverviewActivity;
import com.mividex.mofuel.FuelShareActivity;
import com.mividex.mofuel.FuelStationInfoActivity;
import com.mividex.mofuel.map.FuelMapActivity;
import com.mividex.mofuel.session.FuelSessionAbortedActivity;
import com.mividex.mofuel.session.FuelSessionActivity;
import com.mividex.parking.ParkingActivity;
import com.mividex.parking.enums.ParkingNotificationActionEnum;
import com.mividex.parking.garage.GarageParkingActivity;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.profile.LicensePlatesFragment;
import com.mividex.profile.ProfileSettingFragment;
import com.mividex.ui.charge.v2.ChargeFragment;
import com.mividex.ui.cinema.MovieDetailFragment;
import com.mividex.ui.cinema.MovieMerchantDetailFragment;
import com.mividex.ui.cinema.MovieMerchantListFragment;
import com.mividex.ui.events.EventDetailDescription;
import com.mividex.ui.events.EventDetailFragment;
import com.mividex.ui.events.EventFulFillmentFragment;
import com.mividex.ui.events.EventListFragment;
import com.mividex.ui.events.EventPerformanceDetail;
import com.mividex.ui.home.HomeFragment;
import com.mividex.ui.home.HomeSectionsEnum;
import com.mividex.ui.login.MOALoginActivity;
import com.mividex.ui.register.MOARegisterActivity;
import com.mividex.ui.scan.QRCodeScannerFragment;
import com.mividex.ui.settings.SettingsFragment;
import com.mividex.ui.slidingmenu.MenuFragment;
import com.mividex.mofeedback.MOAFeedbackFragment;
import com.mividex.ui.slidingmenu.MyOrderMenuFactory;
import com.mividex.ui.ta.MealDetailFragment;
import com.mividex.ui.ta.OrderMealDetailFragment;
import com.mividex.ui.ta.ThuisafgehaaldHomeFragment;
import com.mividex.ui.ta.ThuisafgehaaldLoginFragment;
import com.mividex.ui.ta.ThuisafgehaaldRegisterFragment;
import com.mividex.ui.ticket.TicketDetailFragment;
import com.mividex.ui.ticket.TicketListFragment;
import com.mividex.ui.transaction.FuelTransactionDetailFragment;
import com.mividex.ui.utils.AppUtils;
import com.mividex.widget.utils.WidgetUtils;
import com.plotprojects.retail.android.Plot;
import com.plotprojects.retail.android.PlotConfiguration;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.model.MOHistory;
import nl.mividex.lib.model.MOLogoutReason;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import nl.mividex.lib.ui.v2.order.history.OrderHistoryDetailsFragment;
import nl.mividex.lib.ui.v2.order.history.OrderHistoryListFragment;
import nl.mividex.lib.ui.v2.profile.MOProfileActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletActivity;
import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * The main screen: the side menu in a drawer and the app's screens in the content frame. Every
 * navigation action of the app arrives in changeFragment, either from a fragment or as the intent
 * that started or reached this activity; deep links are handed to NotificationHelper.
 */
public class MyOrderActivity extends BaseActivity implements FragmentChangeListener, GCMRegistrationListener,
        OnFragmentStateChangeListener {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no main screen
     * exists.
     */
    private static MyOrderActivity sActivity = null;

    /**
     * Closed on every navigation, and also used to post banners once the window exists.
     */
    private DrawerLayout drawerLayout;
    /**
     * Covers the content while a request runs; it is shown and hidden only through
     * showLoadingView.
     */
    private View loadingView;
    /**
     * Created on first start; after a recreation it is looked up again, so the drawer listener
     * refreshes the instance that is on screen.
     */
    private MenuFragment menuFragment;

    /**
     * Receipt asked for by the last transaction intent: its order id and, for fuel, the order
     * whose station the receipt shows.
     */
    private String receiptOrderId;
    private FuelOrder receiptFuelOrder;

    /**
     * Accepting the prompt switches Plot on and records in the user preferences that Plot is
     * configured, set up and enabled by the user. It also turns the push setting on, first
     * registering the device for push if push is not configured yet.
     */
    private DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PlotConfiguration configuration = new PlotConfiguration("YOUR_PLOT_PUBLIC_KEY").setCooldownPeriod(1800);
            Plot.init(MyOrderActivity.this, configuration);
            SharedPreferences.Editor sharedPreference = MOSettingManager.getInstance(MyOrderActivity.this).getUserSharedPreference().edit();
            sharedPreference.putBoolean("plotConfigured", true);
            sharedPreference.putBoolean("plotSetUpDone", true);
            sharedPreference.putBoolean("plotEnabledByUser", true);
            // commit writes the three flags synchronously, before Plot is enabled.
            sharedPreference.commit();
            Plot.enable();
            MyOrderApplication.updateActiveTickets();

            // Registration is skipped when push is already configured.
            if (!MyOrderApplication.isPushNotificationConfigured()) {
                MyOrderApplication.registerDeviceWithServer(MyOrderActivity.this, new GCMNotificationHelper());
            }
            // A separate editor stores the push setting as on, under the key from the string
            // resources.
            MOSettingManager.getInstance(MyOrderActivity.this).getUserSharedPreference().edit().putBoolean(
                    getString(R.string.key_pushnotification), true).commit();
            dialog.dismiss();
        }
    };

    /**
     * Cancel only closes the dialog; the seen flag is already stored, so the prompt is not shown
     * again.
     */
    private DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * May return null; callers must check before use.
     */
    public static MyOrderActivity getInstance() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies the drawer, the menu and content frames, and the loading view looked
        // up below.
        setContentView(R.layout.activity_my_order);
        // Set before any fragment is added, so code run by those fragments can already reach this
        // screen through getInstance.
        sActivity = this;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        loadingView = findViewById(R.id.loading);
        // Only the drawer's opening is watched; closing, sliding and state changes keep the
        // adapter's empty defaults.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The account header follows logins and logouts made on other screens.
                if (menuFragment != null) {
                    menuFragment.refreshUserView();
                }
            }
        });
        // getActionBar is the platform action bar, which can be null, for example with a theme
        // that has none. The home button then toggles the drawer through onOptionsItemSelected.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only a first creation adds the menu and home and reads the launch intent. After
        // recreation the fragment manager restores both frames, so the link that started the app
        // is not opened a second time.
        if (savedInstanceState == null) {
            menuFragment = new MenuFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragment).commit();
            // Home is the first screen; an action or link that started the app opens on top of it.
            if (IntentEnum.ACTION_HOME.getActionString().equals(getIntent().getAction())) {
                // A home intent is used as it is, so its extras become HomeFragment's arguments;
                // it does not pass through handleIntent.
                changeFragment(getIntent());
            } else {
                // Home is requested before the launch intent is handled, so whatever that intent
                // opens is queued after home.
                changeFragment(new Intent(IntentEnum.ACTION_HOME.getActionString()));
                handleIntent(getIntent());
            }
        } else {
            menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the one that first
        // started the activity.
        setIntent(intent);
        // Unlike onCreate, nothing is opened here directly; a plain app action goes through
        // handleIntent and NotificationHelper.validateData.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compared first so that a newer instance, created before this one is destroyed, keeps its
        // reference.
        if (sActivity == this) {
            sActivity = null;
        }
    }

    @Override
    protected void onStart() {
        // Shared messages and location updates reach this screen only while it is started.
        CoreUtils.getLocationService().turnOnLocationUpdate(this);
        MyOrderStateChangeManager.getInstance().registerListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Teardown runs in the reverse order of onStart, both steps before the base class stops.
        MyOrderStateChangeManager.getInstance().unRegisterListener(this);
        CoreUtils.getLocationService().turnOffLocationUpdate(this);
        super.onStop();
    }

    /**
     * Links: myorder:// and myorder-nfc:// open their target, myorderv:// verifies a registration
     * or login, and a return from the bank ("ideal" in the data) goes to the iDEAL payment. Any
     * other intent with an app action opens its screen, after loading the product or merchant it
     * names.
     */
    private void handleIntent(Intent intent) {
        // Only the launch intent and intents delivered later pass through here; requests coming
        // from fragments go straight to changeFragment.
        Uri data = intent.getData();
        if (data != null) {
            // The scheme selects the NotificationHelper entry below; a link with another scheme
            // and no "ideal" in it is ignored.
            String scheme = data.getScheme();
            if (intent.getDataString().contains("ideal")) {
                Intent idealIntent = new Intent(IntentEnum.ACTION_IDEAL_CALLBACK.getActionString());
                if (intent.getExtras() != null) {
                    idealIntent.putExtras(intent.getExtras());
                }
                // setPackage limits the broadcast to receivers inside this app.
                sendBroadcast(idealIntent.setPackage(getPackageName()));
            } else if ("myorder".equals(scheme)) {
                NotificationHelper.parseMyOrderURI(data, this);
            } else if ("myorder-nfc".equals(scheme)) {
                NotificationHelper.OnNotificationReceived(data, this);
            } else if ("myorderv".equals(scheme)) {
                NotificationHelper.parseMyOrderVerificaitonURI(data, this);
            }
        } else if (IntentEnum.fromName(intent.getAction()) != null) {
            NotificationHelper.validateData(intent, this);
        }
    }

    /**
     * Opens the screen of the intent's action. Fragments replace the content with the intent's
     * extras as arguments; "clearFragmentStack" empties the back stack first and
     * "allowToAddBackStack" keeps the current screen under the new one. Activities are started
     * with the intent's extras. Actions that name no screen are ignored.
     */
    @Override
    public void changeFragment(Intent intent) {
        String action = intent.getAction();
        // A missing extras bundle becomes an empty one, so the branches below can put into it and
        // showFragment never gets null arguments.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        // Exactly one of fragment and activityClass ends up set, unless a branch returns early.
        Fragment fragment = null;
        Class<?> activityClass = null;
        // The drawer closes first, even for actions that are then ignored or that only start an
        // activity.
        drawerLayout.closeDrawers();

        // The menu factory's actions are matched before IntentEnum, so an action matching one of
        // them never reaches the switch below.
        if (MyOrderMenuFactory.ACTION_SCAN.equals(action)) {
            fragment = new QRCodeScannerFragment();
        } else if (MyOrderMenuFactory.ACTION_BASKET.equals(action)) {
            fragment = new BasketFragment();
        } else if (MyOrderMenuFactory.ACTION_INFO.equals(action)) {
            fragment = new InfoFragment();
        } else if (MyOrderMenuFactory.ACTION_FEEDBACK.equals(action)) {
            // The feedback form lies over a snapshot of the screen it was opened from.
            View screen = findViewById(R.id.content_frame);
            // Bitmap.createBitmap rejects a zero width or height, so a frame that has not been
            // laid out yet gives a 1 × 1 bitmap instead.
            Bitmap snapshot = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
            // Drawing the frame into the canvas copies its current views into the bitmap at their
            // laid-out size.
            screen.draw(new Canvas(snapshot));
            MOAFeedbackFragment.newInstance(snapshot).show(getSupportFragmentManager(), "feedback");
            // The form is a dialog over the current screen, so no fragment replaces the content.
            return;
        } else if (MyOrderMenuFactory.ACTION_CHARGE.equals(action)
                || MyOrderMenuFactory.ACTION_PAY_FRIEND.equals(action)
                || MyOrderMenuFactory.ACTION_WITHDRAW.equals(action)) {
            // The wallet screen; paying a friend and withdrawing open it on that option.
            activityClass = MOPaymentActivity.class;
            // Charging, paying a friend and withdrawing all open the wallet fragment inside
            // MOPaymentActivity. Only the initial payment option differs, and charging sets none.
            extras.putString(MOWalletActivity.FULL_QUALIFIED_NAME_OF_WALLET_FRAGMENT, ChargeFragment.class.getName());
            if (MyOrderMenuFactory.ACTION_PAY_FRIEND.equals(action)) {
                extras.putString("initPaymentOption", PaymentProviderType.PYF.getType());
            } else if (MyOrderMenuFactory.ACTION_WITHDRAW.equals(action)) {
                extras.putString("initPaymentOption", PaymentProviderType.WITHDRAW.getType());
            }
        } else {
            // An unknown action is dropped silently, after the drawer has already closed.
            IntentEnum call = IntentEnum.fromName(action);
            if (call == null) {
                return;
            }
            switch (call) {
                case ACTION_HOME:
                    fragment = new HomeFragment();
                    break;
                case ACTION_FAVORITES:
                    fragment = new HomeFragment();
                    // Favourites is home opened on its favourites section, chosen by the section
                    // id in the arguments.
                    extras.putInt("homeSectionId", HomeSectionsEnum.FAVOURITES.getId());
                    break;
                case ACTION_ALERT:
                    fragment = new HomeFragment();
                    // The alert shows home, with the message from the notification as a banner
                    // once the window is there.
                    showNotificationWhenAttached(extras.getString("notificationIntentMessage"));
                    break;
                case ACTION_CINEMA_LIST:
                    fragment = new MovieMerchantListFragment();
                    break;
                case ACTION_CINEMA_ITEM:
                    fragment = new MovieDetailFragment();
                    break;
                case ACTION_CINEMA_MERCHANT_DETAIL:
                    fragment = new MovieMerchantDetailFragment();
                    break;
                case ACTION_EVENT_MERCHANT_DETAIL:
                    fragment = new EventListFragment();
                    break;
                case ACTION_EVENT_DETAILS:
                    fragment = new EventDetailFragment();
                    break;
                case ACTION_EVENT_PERFORMANCE_DETAIL:
                    fragment = new EventPerformanceDetail();
                    break;
                case ACTION_EVENT_DETAIL_DESCRIPTION:
                    fragment = new EventDetailDescription();
                    break;
                case ACTION_EVENT_FULFILLMENT:
                    fragment = new EventFulFillmentFragment();
                    break;
                case ACTION_TICKETS:
                    fragment = new TicketListFragment();
                    break;
                case ACTION_TICKET_DETAIL:
                    fragment = new TicketDetailFragment();
                    break;
                case ACTION_THUISAFGEHALD:
                    fragment = new ThuisafgehaaldHomeFragment();
                    break;
                case ACTION_THUISAFGEHALD_LOGIN:
                    fragment = new ThuisafgehaaldLoginFragment();
                    break;
                case ACTION_THUISAFGEHALD_REGISTER:
                    fragment = new ThuisafgehaaldRegisterFragment();
                    break;
                case ACTION_MEAL_DETAIL:
                    fragment = new MealDetailFragment();
                    break;
                case ACTION_ORDER_MEAL_DETAIL:
                    fragment = new OrderMealDetailFragment();
                    break;
                case ACTION_MERCHANT_DETAIL:
                case ACTION_MERCHANT_DETAIL_EXTERNAL:
                    // A merchant detail and its external variant open the same fragment; they
                    // differ only by action name.
                    fragment = new MerchantDetailFragment();
                    break;
                case ACTION_MERCHANT_TYPE_LIST:
                case ACTION_MERCHANT_TYPE_LIST_EXTERNAL:
                    fragment = new MerchantTypeListFragment();
                    // A push names the type by its id alone; links and Plot look the type up too.
                    if (extras.get("merchantTypeObject") == null && extras.getString("id") != null) {
                        // The id extra must be a decimal integer string, or Integer.valueOf throws
                        // NumberFormatException. The looked-up type is stored as the serializable
                        // extra that the list fragment receives.
                        extras.putSerializable("merchantTypeObject", ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(Integer.valueOf(extras.getString("id"))));
                    }
                    break;
                case ACTION_ORDER_SHOP:
                    fragment = new OfferListFragment();
                    break;
                case ACTION_SUPER_MERCHANT_SCREEN:
                    fragment = new SuperMerchantListFragment();
                    break;
                case ACTION_WEB_MERCHANT:
                    fragment = new WebViewMerchantFragment();
                    break;
                case ACTION_PRODUCT_DETAILS:
                    fragment = new ProductDetailFragment();
                    break;
                case ACTION_ABOUT:
                    fragment = new AboutFragment();
                    break;
                case ACTION_FAQ:
                    fragment = new FAQFragment();
                    break;
                case ACTION_HELPDESK:
                    fragment = new HelpFragment();
                    break;
                case ACTION_PRIVACY:
                    fragment = new PolicyFragment();
                    break;
                case ACTION_POLICYURL:
                    fragment = new PolicyItemFragment();
                    break;
                case ACTION_MERCHANT_TERMS:
                    fragment = new MerchantTermsFragment();
                    break;
                case ACTION_SETTINGS:
                    fragment = new SettingsFragment();
                    break;
                case ACTION_PROFILE_SETTINGS:
                    fragment = new ProfileSettingFragment();
                    break;
                case ACTION_LICENSE_SETTINGS:
                    fragment = new LicensePlatesFragment();
                    break;
                case ACTION_LOYALTY_CARD:
                    fragment = new LoyaltyCardFragment();
                    break;
                case ACTION_TRANSACTION:
                    fragment = new OrderHistoryListFragment();
                    // A receipt asked for directly is a fuel receipt, shown with its station.
                    receiptOrderId = extras.getBoolean("showDetailsScreen", false) ? extras.getString("id") : null;
                    // getSerializable gives null when fuel_order is absent; a value of another
                    // type would fail the cast.
                    receiptFuelOrder = (FuelOrder) extras.getSerializable("fuel_order");
                    if (receiptFuelOrder == null && receiptOrderId != null) {
                        // The fallback is used only when a receipt id was asked for.
                        receiptFuelOrder = FuelCheckoutManager.getInstance().getFuelOrder();
                    }
                    break;
                case ACTION_LOGIN:
                    // Login, registration, profile and the other activity cases pass the request's
                    // extras on unchanged, except where an extra is added below.
                    activityClass = MOALoginActivity.class;
                    break;
                case ACTION_REGISTER:
                    activityClass = MOARegisterActivity.class;
                    break;
                case ACTION_PROFILE:
                    activityClass = MOProfileActivity.class;
                    break;
                case ACTION_MY_ADDRESSES:
                    activityClass = MOProfileActivity.class;
                    // The profile activity gets an EXTRA_PAGES array holding only PAGE_ADDRESS.
                    extras.putIntArray(MOProfileActivity.EXTRA_PAGES, new int[]{MOProfileActivity.PAGE_ADDRESS});
                    break;
                case ACTION_PAYMENT_MENU:
                    activityClass = MOPaymentMenuExtendActivity.class;
                    break;
                case ACTION_EVENT_CHECKOUT:
                case ACTION_CHECKOUT_PARKING:
                    // Event checkout and parking checkout share the payment activity, which
                    // receives the request's extras unchanged.
                    activityClass = MOPaymentActivity.class;
                    break;
                case ACTION_LOYALTY_CARD_TEMPLATE:
                case ACTION_CREATE_LOYALTY_CARD:
                    activityClass = AddLoyaltyCardActivity.class;
                    break;
                case ACTION_PARKING_EXTERNAL:
                    activityClass = ParkingActivity.class;
                    break;
                case ACTION_STOP_PARKING:
                    activityClass = ParkingActivity.class;
                    extras.putSerializable("parkingIntent", ParkingNotificationActionEnum.STOP);
                    // Stopping opens the parking activity with both the STOP action enum and the
                    // stopParking flag.
                    extras.putBoolean("stopParking", true);
                    break;
                case ACTION_GARAGE_PRAKING:
                    activityClass = GarageParkingActivity.class;
                    break;
                case ACTION_FUEL:
                case ACTION_FUEL_PUSH:
                    // A fuel push and the plain fuel action open the same overview.
                    activityClass = FuelOverviewActivity.class;
                    break;
                case ACTION_FUEL_STATION:
                    activityClass = FuelStationInfoActivity.class;
                    break;
                case ACTION_FUEL_MAP:
                    activityClass = FuelMapActivity.class;
                    break;
                case ACTION_FUEL_ERROR:
                    activityClass = FuelErrorActivity.class;
                    break;
                case ACTION_FUEL_SHARE:
                    activityClass = FuelShareActivity.class;
                    break;
                case ACTION_FUEL_ABORT:
                    activityClass = FuelSessionAbortedActivity.class;
                    break;
                case ACTION_PAYMENT_DONE:
                    // A finished payment decides its next screen itself, so nothing is shown here.
                    paymentDone(extras);
                    return;
                case ACTION_LOGOUT:
                    // A missing manuallyUserLogout extra counts as not manual.
                    logout(extras.getBoolean("manuallyUserLogout", false));
                    return;
                // Enum values without a case here are ignored.
                default:
                    return;
            }
        }

        if (activityClass != null) {
            // The copy keeps the original action, data and flags. setClass makes it explicit, and
            // replaceExtras swaps in the bundle with the extras added above.
            Intent activityIntent = new Intent(intent);
            activityIntent.setClass(this, activityClass);
            activityIntent.replaceExtras(extras);
            startActivity(activityIntent);
        } else {
            // Fragments go through showFragment, the one place where the content frame is changed.
            showFragment(fragment, extras);
        }
    }

    private void showFragment(Fragment fragment, Bundle arguments) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack
        // entry; the pop is queued and runs before the transaction below.
        if (arguments.getBoolean("clearFragmentStack", false)) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Arguments are set before the commit; each call gets a new fragment, so setArguments is
        // never called on one that was already added.
        fragment.setArguments(arguments);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Run with the pops above as one change, so a popped screen does not come back on the way.
        ft.setReorderingAllowed(true);
        // replace removes whatever fragments the content frame holds before adding the new one.
        ft.replace(R.id.content_frame, fragment);
        if (arguments.getBoolean("allowToAddBackStack", false)) {
            // Without the flag, the current screen is replaced outright and back does not return
            // to it.
            ft.addToBackStack(fragment.getClass().getName());
        }
        // Navigation may follow a network answer that arrives after the state was saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Besides the banners: the basket is loaded again from the server when a screen asks for it.
     */
    @Override
    public void onStateChange(MyOrderState state, int eventType) {
        super.onStateChange(state, eventType);
        // Other event types are handled only by the base class.
        if (eventType == MyOrderStateChangeManager.FORCE_UPDATE_BASKET) {
            BasketUtils.getShoppingCart(this);
        }
    }

    /**
     * Screens asked for by the library's fragments: home, the transaction list and a receipt.
     */
    @Override
    public void onStateChange(MyOrderStateEnum state, boolean addToBackStack, Bundle extraData) {
        Fragment fragment;
        switch (state) {
            case SHOW_HOME:
                fragment = new HomeFragment();
                break;
            case PURCHASE_HISTORY:
                fragment = new OrderHistoryListFragment();
                break;
            case PURCHASE_HISTORY_DETAILS:
                // The history entry is looked up under MOHistory's simple class name; missing
                // extra data gives no entry, which leads to the regular detail screen.
                MOHistory history = extraData != null ? (MOHistory) extraData.getSerializable(MOHistory.class.getSimpleName()) : null;
                // Example: after a transaction request with receipt id "123", an entry with id
                // "123" opens the fuel receipt for the stored station, and an entry "124" opens
                // the regular details. The receipt fields are not cleared here, so the match holds
                // until the next transaction request.
                if (receiptFuelOrder != null && history != null && history.getId() != null
                        && history.getId().equals(receiptOrderId)) {
                    // The station is set on the fragment object after creation rather than passed
                    // in the arguments.
                    FuelTransactionDetailFragment fuelReceipt = FuelTransactionDetailFragment.newInstance();
                    fuelReceipt.setStation(receiptFuelOrder.getStation());
                    fragment = fuelReceipt;
                } else {
                    fragment = new OrderHistoryDetailsFragment();
                }
                break;
            // Other library states open nothing here.
            default:
                return;
        }
        // The caller's bundle itself becomes the arguments, so the back-stack flag is written into
        // it, and any clearFragmentStack it holds is honoured too.
        Bundle arguments = extraData != null ? extraData : new Bundle();
        arguments.putBoolean("allowToAddBackStack", addToBackStack);
        showFragment(fragment, arguments);
    }

    /**
     * After a payment: fuel goes on to the fuelling screen and street parking back to the parking
     * screen. Other orders show the confirmation and then the bought tickets, if the order had
     * any, or home.
     */
    private void paymentDone(Bundle extras) {
        // The order type is read from CheckoutManager's shared state.
        switch (CheckoutManager.getInstance().getOrderType()) {
            case FUEL:
                Intent fuelIntent = new Intent(this, FuelSessionActivity.class);
                fuelIntent.putExtra("orderObject", FuelCheckoutManager.getInstance().getShoppingCart());
                fuelIntent.putExtra("fuelOrder", FuelCheckoutManager.getInstance().getFuelOrder());
                // The fuelling screen gets the cart, the fuel order and the pump number from
                // FuelCheckoutManager; no banner is shown for fuel.
                fuelIntent.putExtra("pump_number", FuelCheckoutManager.getInstance().getPumNumber());
                startActivity(fuelIntent);
                break;
            case PARKING:
                showNotificationWhenAttached(extras.getString("stringText"));
                // The parking session is fetched for the notification and widget while the parking
                // screen opens.
                getParkingSession();
                Intent parkingIntent = new Intent(this, ParkingActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a parking activity already in the task, closing
                // the activities above it and delivering the intent through onNewIntent instead of
                // creating a new instance.
                parkingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parkingIntent);
                break;
            default:
                showNotificationWhenAttached(extras.getString("stringText"));
                Intent next;
                // A ticket order id set by the checkout makes the next screen the ticket list,
                // asked to show that order's details.
                String ticketOrderId = CheckoutManager.getInstance().getTicSelectedOrderId();
                // TextUtils.isEmpty treats null and the empty string alike, so either one leads
                // home.
                if (!TextUtils.isEmpty(ticketOrderId)) {
                    next = new Intent(IntentEnum.ACTION_TICKETS.getActionString());
                    next.putExtra("showDetailsScreen", true);
                    next.putExtra("TicSelectedExternalId", ticketOrderId);
                } else {
                    next = new Intent(IntentEnum.ACTION_HOME.getActionString());
                }
                // Clearing the stack drops the screens kept before the purchase, so back from
                // tickets or home does not return to them.
                next.putExtra("clearFragmentStack", true);
                changeFragment(next);
                // The server has a new cart for the next order.
                MyOrderStateChangeManager.getInstance().forceUpdateBasket();
                break;
        }
    }

    /**
     * A logged-in user is logged out at the server and gets a new anonymous session; the
     * application then reports the logout, which arrives here again as ACTION_LOGOUT. Without a
     * valid login the screens are reset to the logged-out state.
     */
    private void logout(final boolean manualLogout) {
        if (MyOrder.getInstance().isValidLogin()) {
            // The loading view stays up through the server logout and the anonymous login, until
            // the callbacks in startAnonymousSession hide it.
            showLoadingView(true);
            // A connected beacon is checked out and forgotten locally right away, without waiting
            // for the server's answer.
            if (MOSettingManager.getInstance(this).getConnectedBeacon() != null) {
                ApiManager.getInstance().getMerchantDAO().beaconCheckout(MOSettingManager.getInstance(this).getConnectedBeacon(), null, null, this);
                MOSettingManager.getInstance(this).setConnectedBeacon(null);
            }
            // Success and failure both continue with the anonymous session, so a failed server
            // logout still ends the login on this device.
            MyOrder.getInstance().logout(new Response.Listener<Object>() {
                @Override
                public void onResponse(Object response) {
                    startAnonymousSession(manualLogout);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    startAnonymousSession(manualLogout);
                }
            }, this, MOLogoutReason.USER_TRIGGERED);
        } else {
            // Without a valid login no request is made: the user is cleared in the state manager,
            // and home opens on an empty back stack.
            MyOrderStateChangeManager.getInstance().updateUser(null, true);
            Intent home = new Intent(IntentEnum.ACTION_HOME.getActionString());
            home.putExtra("clearFragmentStack", true);
            changeFragment(home);
        }
    }

    private void startAnonymousSession(final boolean manualLogout) {
        // Local order history and the showSuggestions preference are removed before the anonymous
        // login is requested.
        ApiManager.getInstance().getHistoricalOrderDAO().removeHistoricalOrdersFromDatabase();
        MOSettingManager.getInstance(this).getUserSharedPreference().edit().remove("showSuggestions").commit();
        // Both answers hide the loading view shown in logout and report the logout to the login
        // state listener, so the flow ends the same way whether or not the anonymous login
        // succeeds.
        MyOrder.getInstance().login(null, null, new Response.Listener<MOSession>() {
            @Override
            public void onResponse(MOSession response) {
                showLoadingView(false);
                MyOrder.getInstance().getLoginStateListener().logout(manualLogout);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadingView(false);
                MyOrder.getInstance().getLoginStateListener().logout(manualLogout);
            }
        }, this);
    }

    /**
     * The banner needs the window, which a screen that is just being created does not have yet.
     */
    private void showNotificationWhenAttached(final String message) {
        // A null or empty message shows no banner.
        if (!TextUtils.isEmpty(message)) {
            // View.post holds the runnable until the drawer is attached if it is not attached yet;
            // otherwise it queues the runnable on the main thread behind the work already waiting.
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    onNotification(message);
                }
            });
        }
    }

    /**
     * One loading view covers the content for all screens. It is not counted: one hide closes it
     * even while another request that showed it is still pending.
     */
    @Override
    public void showLoadingView(boolean show) {
        // Showing also calls hideSoftInput first; hiding only changes the visibility.
        if (show) {
            hideSoftInput();
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The seen flag is written as soon as the dialog is shown, so the prompt appears once per user
     * whatever the choice. A user who enabled Plot earlier gets it restarted without a prompt.
     */
    public void startPushPlotConfiguration() {
        // hasSeenPlotConfigurationNotification decides between the first-time prompt and a silent
        // restart.
        if (!MyOrderApplication.hasSeenPlotConfigurationNotification()) {
            MOCustomAlertDialog.show(this, getString(R.string.notifications),
                    getString(R.string.plotinfo), getString(R.string.ok), getString(R.string.cancel),
                    positiveClickListener, negativeClickListener);
            SharedPreferences.Editor sharedPreference = MOSettingManager.getInstance(this).getUserSharedPreference()
                    .edit();
            sharedPreference.putBoolean("seenPushPlotConfigurationNotification", true);
            sharedPreference.commit();
        } else if (MyOrderApplication.isPlotEnabledByUser() && !Plot.isEnabled()) {
            PlotConfiguration configuration = new PlotConfiguration("YOUR_PLOT_PUBLIC_KEY")
                    .setCooldownPeriod(1800);
            Plot.init(this, configuration);
            Plot.enable();
            MyOrderApplication.updateActiveTickets();
        }
    }

    /**
     * Shows the current parking session in the notification and the widget, or removes the
     * notification when there is none.
     */
    public void getParkingSession() {
        // Both callbacks hide the loading view again; an error leaves the notification and widget
        // as they were.
        showLoadingView(true);
        ApiManager.getInstance().getParkingSessionDAO()
                .getParkingCurrentSession(new Response.Listener<ParkingSession>() {
                    @Override
                    public void onResponse(ParkingSession response) {
                        showLoadingView(false);
                        // A null answer means there is no current session, so the parking
                        // notification is removed.
                        if (response != null) {
                            // The application context is passed rather than this activity.
                            ParkingUtils.checkParkingSession(response, true, MyOrderApplication.getAppContext());
                            WidgetUtils.updateForParkingWidget(response, MyOrderApplication.getAppContext());
                        } else {
                            ParkingUtils.dismissNotification(MyOrderApplication.getAppContext());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadingView(false);
                    }
                }, this);
    }

    @Override
    public void onRegister(RegisterEnum registerEnum, String registrationId) {
        // Only a successful registration hands its id on; other results are ignored.
        if (registerEnum == RegisterEnum.SUCCESS) {
            AppUtils.registerDeviceKey(registrationId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the menu drawer and consumes the tap.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the menu, then goes back through the kept screens; a screen with none under it
     * returns to home, and home leaves the app.
     */
    @Override
    public void onBackPressed() {
        // An open drawer is closed, and nothing else happens on that press.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && !(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment)) {
            changeFragment(new Intent(IntentEnum.ACTION_HOME.getActionString()));
        } else {
            // With entries on the back stack, the default pops the top one.
            super.onBackPressed();
        }
    }
}
