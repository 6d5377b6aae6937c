package com.mividex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mividex.server.ApiServer;
import com.mividex.server.LocalApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** Starts the app against the server replacement; helpers to wait for network answers on the paused main looper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalApplication.class)
public abstract class AppTestBase {

    /** The home screen's controller, for the host's lifecycle calls while other screens are on top. */
    protected org.robolectric.android.controller.ActivityController<com.mividex.ui.MyOrderActivity> home;
    /** Robolectric's stand-in animation runner fails on a window's root view (the app's banners); run the real ones. */
    @org.junit.Before
    public void useRealViewAnimations() {
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
    }

    /** Requests the app has queued that its Volley queue has not finished, from the queue's events. */
    private final java.util.Set<com.android.volley.Request<?>> pendingRequests = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final com.android.volley.RequestQueue.RequestEventListener requestEvents = (request, event) -> {
        if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_QUEUED) {
            pendingRequests.add(request);
        } else if (event == com.android.volley.RequestQueue.RequestEvent.REQUEST_FINISHED) {
            pendingRequests.remove(request);
        }
    };

    protected static com.android.volley.RequestQueue requestQueue() {
        return org.robolectric.util.ReflectionHelpers.getField(
                norvidex.MobHttpVolley.getInstance(org.robolectric.RuntimeEnvironment.getApplication(), null), "requestQueue");
    }

    @Before
    public void countRequests() {
        requestQueue().addRequestEventListener(requestEvents);
    }

    @org.junit.After
    public void stopCountingRequests() {
        requestQueue().removeRequestEventListener(requestEvents);
    }

    /** The API address on a port that nothing listens on, so requests sent there fail on the network. */
    protected static String unreachableApiUrl() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/api/v1/";
        }
    }

    /** Clicks the view while the account requests (the auth DAO's) can't reach the server, and waits for their failure. */
    protected void clickWhileAuthOffline(android.view.View view) throws java.io.IOException {
        com.mividex.core.api.dao.BaseDAO auth = (com.mividex.core.api.dao.BaseDAO) com.mividex.core.api.dao.ApiManager.getInstance().getAuthDAO();
        String online = auth.baseUrl;
        auth.baseUrl = unreachableApiUrl();
        view.performClick();
        idleUntilAnswered();
        auth.baseUrl = online;
    }

    /** Runs the main looper until every request the app has queued is answered. */
    protected void idleUntilAnswered() {
        idleUntil("the answers to the app's requests", () -> pendingRequests.isEmpty());
    }

    protected ApiServer server() {
        return LocalApplication.server();
    }

    /** Runs the main looper until the condition holds, failing after twenty seconds. */
    protected void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the app from its launcher and follows the splash to the home screen. */
    protected com.mividex.ui.MyOrderActivity startHome() {
        com.mividex.ui.splash.SplashActivity splash = org.robolectric.Robolectric.buildActivity(com.mividex.ui.splash.SplashActivity.class).setup().get();
        idleUntil("the splash to go on", splash::isFinishing);
        home = org.robolectric.Robolectric.buildActivity(com.mividex.ui.MyOrderActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        return home.get();
    }

    /** Logs in from the home screen's menu with the e-mail address or phone number and the code the server sent to it. */
    protected com.mividex.ui.login.MOALoginActivity logIn(com.mividex.ui.MyOrderActivity home, String email) {
        home.changeFragment(new android.content.Intent(com.mividex.core.IntentEnum.ACTION_LOGIN.getActionString()));
        com.mividex.ui.login.MOALoginActivity login = nextStarted(home, com.mividex.ui.login.MOALoginActivity.class);
        this.home.pause();
        enterLoginCode(login, email);
        login.findViewById(R.id.verify).performClick();
        idleUntil("the login", login::isFinishing);
        this.home.newIntent(shadowOf(login).getNextStartedActivity()).resume();
        return login;
    }

    /** Types the e-mail address or phone number on the login screen, asks for the code and types the code the server sent to it. */
    protected void enterLoginCode(Activity login, String email) {
        ((android.widget.EditText) login.findViewById(R.id.user_name)).setText(email);
        login.findViewById(R.id.login_btn_login).performClick();
        idleUntil("the code screen", () -> login.findViewById(R.id.verification_code) != null);
        ((android.widget.EditText) login.findViewById(R.id.verification_code)).setText(server().getSentCode(email));
    }

    /** Pays on the payment screen from the Smart Wallet, confirmed, and waits for the screen that follows. */
    protected void payFromWallet(com.mividex.checkout.MOPaymentActivity payment) {
        idleUntil("the wallet", () -> payment.findViewById(R.id.walletContainerLayout) != null
                && payment.findViewById(R.id.walletContainerLayout).getTag() != null);
        payment.findViewById(R.id.walletContainerLayout).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the payment", () -> shadowOf(payment).peekNextStartedActivity() != null);
    }

    /** Swipes the row sideways by a third of its width. */
    protected static void swipe(android.view.View row, boolean toRight) {
        float y = row.getHeight() / 2f;
        float from = row.getWidth() / 2f;
        float to = from + (toRight ? 1 : -1) * row.getWidth() / 3f;
        long now = android.os.SystemClock.uptimeMillis();
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 40, android.view.MotionEvent.ACTION_MOVE, to, y, 0));
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 60, android.view.MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    protected static <T extends Activity> T nextStarted(Activity from, Class<T> type) {
        android.content.Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started", next);
        return org.robolectric.Robolectric.buildActivity(type, next).setup().get();
    }

    /** Taps the side menu's entry for this intent action. */
    protected void openFromSideMenu(com.mividex.ui.MyOrderActivity home, com.mividex.core.IntentEnum action) {
        android.widget.ExpandableListView menu = home.findViewById(R.id.menuExpandableListView);
        com.mividex.ui.slidingmenu.ExpandableMenuListAdapter adapter = (com.mividex.ui.slidingmenu.ExpandableMenuListAdapter) menu.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (action.getActionString().equals(adapter.getGroup(i).getIntentAction())) {
                menu.performItemClick(null, menu.getHeaderViewsCount() + i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the home screen's tile of this merchant type. */
    protected void openTile(com.mividex.ui.MyOrderActivity home, String name) {
        idleUntil("merchant type tiles", () -> home.findViewById(R.id.merchantTypeGridView) != null
                && ((android.view.ViewGroup) home.findViewById(R.id.merchantTypeGridView)).getChildCount() > 0);
        android.view.ViewGroup grid = home.findViewById(R.id.merchantTypeGridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((com.mividex.core.api.model.MerchantType) grid.getChildAt(i).getTag()).getName())) {
                grid.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** Opens the merchant from its merchant type's tile and list. */
    protected void openMerchant(com.mividex.ui.MyOrderActivity home, String tile, String merchant) {
        openTile(home, tile);
        android.widget.ListView list = home.findViewById(R.id.merchantListView);
        idleUntil("the merchant in the list", () -> {
            for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                if (merchant.equals(((com.mividex.core.api.model.Merchant) list.getAdapter().getItem(i)).getName())) {
                    list.performItemClick(null, i, 0);
                    return true;
                }
            }
            return false;
        });
        idleUntil("the merchant", () -> home.findViewById(R.id.txtHomeMerchantName) != null
                && merchant.equals(((android.widget.TextView) home.findViewById(R.id.txtHomeMerchantName)).getText().toString()));
    }

    /** Opens Grand Cinema Amsterdam's menu and gives its list of movies. */
    protected android.view.ViewGroup cinemaMovies(com.mividex.ui.MyOrderActivity home) {
        openMerchant(home, "Bioscopen", "Grand Cinema Amsterdam");
        home.findViewById(R.id.menuTab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        return ((android.widget.ViewFlipper) home.findViewById(R.id.merchant_detail_menu_flipper)).getCurrentView().findViewById(R.id.listProduct);
    }

    /** Opens the transactions from the side menu and waits for the server's list. */
    protected android.widget.ListView openTransactions(com.mividex.ui.MyOrderActivity home) {
        openFromSideMenu(home, com.mividex.core.IntentEnum.ACTION_TRANSACTION);
        android.widget.ListView list = home.findViewById(R.id.list);
        idleUntil("the transactions", () -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    /** Ticks the row with this text in the open filter dialog and filters. */
    protected void pick(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ((android.support.v4.app.DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        android.widget.ListView items = dialog.findViewById(R.id.list_item);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (text.equals(((android.widget.TextView) items.getChildAt(i).findViewById(R.id.txtItem)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
        dialog.findViewById(R.id.btnDialogFilter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ids of the orders in the transaction list. */
    protected static java.util.List<String> orderIds(android.widget.ListView list) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof nl.mividex.lib.model.MOHistory) {
                ids.add(((nl.mividex.lib.model.MOHistory) list.getItemAtPosition(i)).getId());
            }
        }
        return ids;
    }
}
