/*
 * Robolectric tests drive shopping flows against the test server the base class provides: merchant
 * lists by location, merchant detail, favourites, menus with product options, web and offer tiles,
 * the home map and the QR scanner. The basket is checked through the current order held in
 * MyOrderStateChangeManager. The device position is faked through LocationManager's shadow, and
 * the camera through ShadowCamera fed with generated QR frames. Surfaces and touch events are
 * supplied by hand. Views are found by id or by their text: row, option, rowWith and category all
 * search one list of visible views built by shown, and total() reads the basket's amount, so a
 * test can assert on both the screen and the order. Screens the app opens inside its single main
 * activity are reached by delivering intents to it directly.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mividex.core.IntentEnum;
import com.mividex.core.Location.LocationService;
import com.mividex.core.api.dao.db.DBAdapter;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.Favourite;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.Product;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.widget.HorizontalListView;
import com.mividex.core.widget.swipe.SwipeView;
import com.mividex.horica.merchant.offers.StaticOfferDetailsActivity;
import com.mividex.horica.merchant.web.WebViewMerchantFragment;
import com.mividex.horica.video.VideoActivity;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.home.HomeFragment;
import com.mividex.ui.scan.QRCodeScannerFragment;
import com.mividex.ui.slidingmenu.MyOrderMenuFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShopTest extends AppTestBase {

    /**
     * Each test is a new start of the app, so the location service kept in static fields starts
     * afresh. Robolectric's own runner of view animations fails on a banner added straight to the
     * window (its parent is no view); real view animations run only when drawn.
     */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(CoreUtils.class, "locationService", null);
        ReflectionHelpers.setStaticField(LocationService.class, "locationManager", null);
        ShadowView.setUseRealViewAnimations(true);
    }

    /**
     * From the given position the neighbourhood list loads merchants nearest first, 30 per page;
     * the city search replaces the list with that city's merchants.
     */
    @Test
    public void neighbourhoodListsMerchantsNearestFirstPagesAndSearchesACity() {
        at(52.3745, 4.897);
        MyOrderActivity home = startHome();
        deliver(home, new Intent(IntentEnum.ACTION_MERCHANT_TYPE_LIST.getActionString()));
        ListView list = home.findViewById(R.id.merchantListView);
        // The first page holds 30 merchants; the list fills after the server answers, hence the
        // wait.
        idleUntil("the first page", () -> names(list).size() == 30);
        assertEquals("De Gouden Lepel", names(list).get(0));
        // Selecting the last row acts as scrolling to the end, which loads the next page: 3 more,
        // 33 in all.
        list.setSelection(list.getAdapter().getCount() - 1);
        idleUntil("the next page", () -> names(list).size() == 33);
        assertEquals("Brasserie Vrijthof", names(list).get(32));

        AutoCompleteTextView search = home.findViewById(R.id.autoComplete);
        search.setText("Rot");
        // Typing "Rot" must give exactly one suggestion, Rotterdam, from the city lookup.
        idleUntil("city suggestions", () -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
        assertEquals("Rotterdam", search.getAdapter().getItem(0));
        search.setText("Rotterdam");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil("Rotterdam's merchants", () -> names(list).size() == 6);
        // Sorting removes any dependence on the order of the search results; only the first name
        // alphabetically is checked.
        assertEquals("Café Witte de With", sorted(names(list)).get(0));
    }

    /**
     * A logged-in user on De Gouden Lepel's detail sees the address, schedule and call button; the
     * check-in is refused when too far away and works once at the merchant, and a second tap
     * checks out.
     */
    @Test
    public void merchantDetailShowsOpeningTimesDialsAndChecksInAndOut() {
        server().addUser("bob@example.com", "+31622222222", "Bob", "de Vries");
        server().setUserImage("bob@example.com", server().getBaseUrl() + "images/bob.png");
        at(52.3775, 4.897); // about 330 m from De Gouden Lepel
        MyOrderActivity home = startHome();
        logIn(home, "bob@example.com");
        openMerchant(home, "Restaurants", "De Gouden Lepel");
        assertEquals("Damrak 12 Amsterdam", text(home, R.id.txtHomeMerchantAddress));
        ListAdapter times = ((HorizontalListView) home.findViewById(R.id.coupon_schedule_time)).getAdapter();
        // The first two items of the schedule adapter are the ordering-time and opening-time
        // headings.
        assertEquals(List.of("Besteltijden", "Openingstijden"), List.of(times.getItem(0), times.getItem(1)));
        // Inflating item 0 with a throwaway parent reads today's hours without the list being laid
        // out.
        View today = times.getView(0, null, new LinearLayout(home));
        assertEquals("11:30-22:00", ((TextView) today.findViewById(R.id.todayTime)).getText().toString());

        home.findViewById(R.id.btnCall).performClick();
        // The call button starts a tel: intent with the merchant's number instead of dialling it.
        assertEquals("tel:020-6201101", shadowOf(home).getNextStartedActivity().getDataString());

        ImageButton checkIn = home.findViewById(R.id.img_social_check);
        TextView count = home.findViewById(R.id.txt_checkin_count);
        checkIn.performClick();
        assertEquals("Be at the merchant to check in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Moving the device to the merchant's own position and idling lets the app receive the new
        // location before the second tap.
        at(52.3745, 4.897);
        shadowOf(Looper.getMainLooper()).idle();
        checkIn.performClick();
        // A check-in both raises the visible count to 1 and switches the icon to its pressed
        // drawable.
        idleUntil("the check-in", () -> "1".equals(count.getText().toString()) && icon(checkIn) == R.drawable.btn_icon_social_pressed);
        checkIn.performClick();
        idleUntil("the check-out", () -> icon(checkIn) == R.drawable.btn_icon_social_normal);
    }

    /**
     * A product favourite stored in the local database before login and a merchant hearted on its
     * detail page both appear on the favourites home list, the merchant first and then the
     * product.
     */
    @Test
    public void favouritesMarkedOnTheDetailAndKeptBeforeLoginShowOnHome() {
        ContentValues kept = new ContentValues();
        kept.put("favourite_id", "2003");
        kept.put("favourite_type", Favourite.FavouriteTypeEnum.PRODUCT.getId());
        // The row goes straight into the app's favourite table, standing for a favourite saved
        // while logged out.
        new DBAdapter.DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("favourite", null, kept);
        server().addUser("carla@example.com", "+31633333333", "Carla", "Smit");
        MyOrderActivity home = startHome();
        logIn(home, "carla@example.com");
        openMerchant(home, "Restaurants", "De Gouden Lepel");
        ImageButton heart = home.findViewById(R.id.img_social_like);
        heart.performClick();
        idleUntil("the favourite", () -> icon(heart) == R.drawable.btn_icon_like_pressed);

        // changeFragment with the favourites action switches home to the favourites list.
        home.changeFragment(new Intent(IntentEnum.ACTION_FAVORITES.getActionString()));
        idleUntil("favourites on home", () -> favourites(home).equals(List.of("De Gouden Lepel", "Appeltaart met slagroom")));
    }

    /**
     * On the merchant menu, products are added from a category and from a search and removed by a
     * swipe, and the basket total follows: two juices and one lasagne make 20.00, and without the
     * lasagne 7.50 is left, so each juice costs 3.75 and the lasagne 12.50.
     */
    @Test
    public void merchantMenuAddsAndRemovesProductsFromACategoryAndASearch() {
        server().addUser("dirk@example.com", "+31644444444", "Dirk", "Bakker");
        MyOrderActivity home = startHome();
        logIn(home, "dirk@example.com");
        openMerchant(home, "Restaurants", "De Gouden Lepel");
        ViewFlipper flipper = home.findViewById(R.id.merchant_detail_menu_flipper);
        // Before the menu tab is opened, the flipper's first view already lists the lasagne.
        assertEquals("Vegetarische lasagne", text(row(flipper.getCurrentView(), "Vegetarische lasagne"), R.id.merchantProductTitle));

        home.findViewById(R.id.menuTab).performClick();
        View menu = flipper.getCurrentView();
        category(menu, "Dranken").performClick();
        row(menu, "Verse jus d'orange").findViewById(R.id.addProductImg).performClick();
        // The row's counter shows the quantity in the basket, updated after the add is processed.
        idleUntil("the juice in the basket", () -> "1".equals(text(row(menu, "Verse jus d'orange"), R.id.merchantCounter)));
        row(menu, "Verse jus d'orange").findViewById(R.id.addProductImg).performClick();
        idleUntil("a second juice", () -> "2".equals(text(row(menu, "Verse jus d'orange"), R.id.merchantCounter)));
        ((EditText) menu.findViewById(R.id.productSearchView)).setText("lasag");
        // The search text takes effect after a pause; idling 500 ms of looper time lets the
        // filtered list show the lasagne row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        row(menu, "Vegetarische lasagne").findViewById(R.id.addProductImg).performClick();
        idleUntil("the lasagne in the basket", () -> "1".equals(text(row(menu, "Vegetarische lasagne"), R.id.merchantCounter)));
        assertEquals(20.0, total(), 0.001);
        swipe(row(menu, "Vegetarische lasagne"), false);
        idleUntil("the lasagne out of the basket", () -> total() == 7.5);
        // The two juices stay as one order line whose quantity is 2.
        assertEquals(1, MyOrderStateChangeManager.getInstance().getState().getCurrentOrder().getOrderItems().size());
    }

    /**
     * Two pancakes with two toppings become one basket line: quantity 2, unit price 10.00
     * including the toppings, and 20.00 in total.
     */
    @Test
    public void productDetailAddsTwoPancakesWithTwoToppings() {
        server().addUser("eva@example.com", "+31655555555", "Eva", "Visser");
        MyOrderActivity home = startHome();
        logIn(home, "eva@example.com");
        orderTwoPancakesWithTwoToppings(home);
        idleUntil("the pancakes in the basket", () -> MyOrderStateChangeManager.getInstance().getState().getCurrentOrder().getOrderItems().size() == 1);
        OrderItem line = MyOrderStateChangeManager.getInstance().getState().getCurrentOrder().getOrderItems().get(0);
        assertEquals(2, line.getQuantity());
        assertEquals(10.0, line.getSalePrice().getAmount(), 0.001);
        assertEquals(2, line.getOptions().size());
        assertEquals(20.0, total(), 0.001);
    }

    /**
     * With a cinema ticket already heading to payment, ordering pancakes asks to replace the
     * basket; confirming puts the pancakes, from merchant 101, in its place at 20.00.
     */
    @Test
    public void pancakesWithTwoToppingsReplaceACinemaTicketInTheBasket() {
        server().addUser("hanna@example.com", "+31688888888", "Hanna", "Jansen");
        MyOrderActivity home = startHome();
        logIn(home, "hanna@example.com");
        cinemaMovies(home).getChildAt(1).performClick();
        // The second movie in the list is the one showing at 13:00.
        idleUntil("the movie", () -> "13:00".equals(text(home, R.id.txtMovieTime)));
        home.findViewById(R.id.btnOrderMeal).performClick();
        idleUntil("the ticket's payment screen", () -> shadowOf(home).peekNextStartedActivity() != null);

        openFromSideMenu(home, IntentEnum.ACTION_HOME);
        orderTwoPancakesWithTwoToppings(home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the pancakes in the basket", () -> "101".equals(MyOrderStateChangeManager.getInstance().getState().getCurrentOrder().getMerchantId()));
        OrderItem line = MyOrderStateChangeManager.getInstance().getState().getCurrentOrder().getOrderItems().get(0);
        assertEquals(2, line.getOptions().size());
        assertEquals(20.0, total(), 0.001);
    }

    /**
     * Without logging in, a product's image opens an extras dialog whose video button starts
     * VideoActivity, and the share button offers the product's title and description.
     */
    @Test
    public void productDetailPlaysTheVideoAndSharesTheProduct() {
        MyOrderActivity home = startHome();
        openMerchant(home, "Restaurants", "De Gouden Lepel");
        row(((ViewFlipper) home.findViewById(R.id.merchant_detail_menu_flipper)).getCurrentView(), "Vegetarische lasagne").performClick();
        idleUntil("the product", () -> "Vegetarische lasagne".equals(text(home, R.id.product_title)));
        home.findViewById(R.id.productImage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The extras dialog is a DialogFragment with the tag "dialog", so its Dialog is reached
        // through the fragment manager.
        Dialog extras = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        extras.findViewById(R.id.btnVideo).performClick();
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(server().getBaseUrl().replace("api/v1/", "videos/lasagne.mp4"), video.getStringExtra("stringText"));
        extras.findViewById(R.id.imgClose).performClick();
        home.findViewById(R.id.img_social_share).performClick();
        // The share button starts a chooser, and the ACTION_SEND intent it wraps is taken out of
        // EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the product title and its description on two lines.
        assertEquals("Vegetarische lasagne\nLasagne met spinazie en ricotta.", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A web merchant tile shows the shop page in a WebView titled after the tile, and a tel: link
     * in that page makes the app start a dial intent instead of loading the link.
     */
    @Test
    public void webMerchantTileShowsItsShopPageAndDialsFromIt() throws Exception {
        MyOrderActivity home = startHome();
        openTile(home, "Bloemen bezorgen");
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof WebViewMerchantFragment);
        assertEquals("Bloemen bezorgen", home.getTitle().toString());
        WebView page = (WebView) shown.getView();
        String url = shadowOf(page).getLastLoadedUrl();
        // The page URL carries the device position as query parameters, so only the part before
        // the latitude value is checked.
        assertTrue(url, url.startsWith(server().getBaseUrl().replace("api/v1/", "shop/bloemen?lat=")));
        // The page is fetched from the server here to find the phone link the WebView would show.
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The greedy (?s).* before href picks the last tel: link in the page;
        // shouldOverrideUrlLoading returning true means the app handled the URL itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, html.replaceAll("(?s).*href=\"(tel:[^\"]+)\".*", "$1")));
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:020-6209900", dial.getDataString());
    }

    /**
     * A scanned code prefixed with merchant 201 puts that merchant's product in the basket at
     * 4.25; leaving while the camera opens again must leave the scanner without a camera.
     */
    @Test
    public void scanningAMerchantsProductCodeAddsTheProductToTheBasket() throws Exception {
        server().addUser("frank@example.com", "+31666666666", "Frank", "Mulder");
        MyOrderActivity home = startHome();
        logIn(home, "frank@example.com");
        Camera camera = openScanner(home);
        scan(home, camera, "[MyOrder:201]8712345000023", "Appeltaart met slagroom");
        Order order = MyOrderStateChangeManager.getInstance().getState().getCurrentOrder();
        assertEquals("201", order.getMerchantId());
        assertEquals(4.25, total(), 0.001);

        // The user leaves while the camera opens again: the scanner lets go of it.
        Fragment scanner = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Pausing and resuming through the base class's controller makes the scanner open the
        // camera again, and a new surface starts that set-up.
        this.home.pause().resume();
        createSurface(home);
        // Pausing straight after the surface appears lands while the camera set-up may still be
        // running.
        this.home.pause();
        // The scanner keeps its set-up task in a field named "task", read here to see when it is
        // done.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(scanner, "task");
        // Done means the task has finished and no thread whose class is nested in the scanner
        // fragment is alive, so no late camera open can follow the check.
        idleUntil("the camera set-up", () -> task.getStatus() == AsyncTask.Status.FINISHED && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith(QRCodeScannerFragment.class.getName())));
        assertNull(ReflectionHelpers.getField(scanner, "camera"));
    }

    /**
     * After a scanned product's add button raises its count to 2, scanning a different product
     * adds it to the same list and the first product keeps its count.
     */
    @Test
    public void aProductScannedAfterATapOnAnotherRowsAddButtonJoinsTheList() throws Exception {
        server().addUser("hans@example.com", "+31688888888", "Hans", "Smit");
        MyOrderActivity home = startHome();
        logIn(home, "hans@example.com");
        Camera camera = openScanner(home);
        scan(home, camera, "[MyOrder:201]8712345000023", "Appeltaart met slagroom");
        home.findViewById(R.id.addProductImg).performClick();
        idleUntil("the second one in the basket", () -> "2".equals(text(home, R.id.merchantCounter)));
        scan(home, camera, "[MyOrder:201]2001", "Cappuccino");
        ViewGroup rows = home.findViewById(R.id.listLayout);
        // The scanned list holds four child views here, and the apple pie row sits at index 2 with
        // count 2.
        assertEquals(4, rows.getChildCount());
        assertEquals(List.of("Appeltaart met slagroom", "2"),
                List.of(text(rows.getChildAt(2), R.id.merchantProductTitle), text(rows.getChildAt(2), R.id.merchantCounter)));
    }

    /**
     * Scanning a product of another merchant (101) while the basket holds merchant 201's asks
     * first; accepting empties the basket and leaves only the new juice at 3.75.
     */
    @Test
    public void anotherMerchantsProductAsksAndThenEmptiesTheBasket() throws Exception {
        server().addUser("gerda@example.com", "+31677777777", "Gerda", "Peters");
        MyOrderActivity home = startHome();
        logIn(home, "gerda@example.com");
        Camera camera = openScanner(home);
        scan(home, camera, "[MyOrder:201]8712345000023", "Appeltaart met slagroom");
        // Passing null as the product makes scan wait for a new dialog instead of a list row.
        scan(home, camera, "[MyOrder:101]8712345000016", null);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.warningdifferentmerchant), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the basket of the other merchant", () -> "101".equals(MyOrderStateChangeManager.getInstance().getState().getCurrentOrder().getMerchantId()));
        Order order = MyOrderStateChangeManager.getInstance().getState().getCurrentOrder();
        assertEquals(1, order.getOrderItems().size());
        assertEquals("Verse jus d'orange", order.getOrderItems().get(0).getName());
        assertEquals(3.75, total(), 0.001);
    }

    /**
     * The offers tile lists shops with offers near Utrecht on one tab and merchants with products
     * on sale on the other; a static offer names its 3 participating sites, and opening them lists
     * those merchants on the main screen.
     */
    @Test
    public void offersTileShowsBothTabsAndAStaticOffersParticipatingMerchants() {
        at(52.0907, 5.1214);
        MyOrderActivity home = startHome();
        openTile(home, "Aanbiedingen");
        ListView shops = home.findViewById(R.id.list_view);
        idleUntil("shops with offers", () -> names(shops).equals(List.of("Stadscafé Domplein", "Brasserie Oudegracht")));
        home.findViewById(R.id.order_tab).performClick();
        ListView order = home.findViewById(R.id.merchantListView);
        idleUntil("merchants with products on sale", () -> names(order).equals(List.of("De Gouden Lepel")));
        home.findViewById(R.id.shop_tab).performClick();
        // Going back to the shop tab shows the flipper's child 1, the shop list.
        assertEquals(1, ((ViewFlipper) home.findViewById(R.id.fragment_frame)).getDisplayedChild());

        View brasserie = rowWith(shops, "Brasserie Oudegracht", R.id.txt_merchant_title);
        ((ViewGroup) brasserie.findViewById(R.id.pager)).getChildAt(0).performClick();
        StaticOfferDetailsActivity offer = nextStarted(home, StaticOfferDetailsActivity.class);
        assertEquals("10% korting op de lunch", text(offer, R.id.txt_offer_title));
        idleUntil("the number of sites", () -> "3 sites".equals(text(offer, R.id.txt_sites)));
        offer.findViewById(R.id.merchant_view).performClick();
        Intent sitesIntent = shadowOf(offer).getNextStartedActivity();
        // The sites intent must resolve to the main activity; deliver then hands it over as
        // Android would to a single-task activity already running.
        assertEquals(MyOrderActivity.class.getName(), home.getPackageManager().resolveActivity(sitesIntent, 0).activityInfo.name);
        deliver(home, sitesIntent);
        // The three merchants are compared sorted, so their list order does not matter.
        idleUntil("the participating merchants", () -> sorted(names(home.findViewById(R.id.merchantListView)))
                .equals(List.of("Brasserie Oudegracht", "De Gouden Lepel", "Trattoria Sole")));
    }

    /**
     * After the home map is panned, tapping near a merchant's marker opens an info window whose
     * first line names the merchant; clicking it opens that merchant, and the side menu's home
     * entry returns with an empty back stack.
     */
    @Test
    public void pannedHomeMapMarkerOpensItsMerchantAndTheSideMenuGoesHome() {
        at(52.0907, 5.1214);
        MyOrderActivity home = startHome();
        MapView map = home.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        // The drag from (200, 200) to (140, 230) pans the map before any marker is tapped.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 140, 230, 0));
        idleUntil("a marker's info window", () -> {
            Point domplein = map.getMap().getProjection().toScreenLocation(new LatLng(52.0907, 5.1214));
            // Each check taps 10 px above the marker's point, on the pin's body, until the map
            // adds a TextView info window as its last child.
            tap(map, domplein.x, domplein.y - 10);
            return map.getChildCount() > 0 && map.getChildAt(map.getChildCount() - 1) instanceof TextView;
        });
        TextView infoWindow = (TextView) map.getChildAt(map.getChildCount() - 1);
        // The info window's first line is the merchant name that the detail page must then show.
        String merchant = infoWindow.getText().toString().split("\n")[0];
        infoWindow.performClick();
        idleUntil("the merchant of the marker", () -> merchant.equals(text(home, R.id.txtHomeMerchantName)));

        openFromSideMenu(home, IntentEnum.ACTION_HOME);
        idleUntil("home laid out", () -> {
            Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return shown instanceof HomeFragment && shown.getView().isLaidOut();
        });
        // Going home from the side menu leaves no back stack entry that could return to the
        // merchant.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Two pancakes with the first two toppings (€20.00) ordered from De Gouden Lepel's menu. */
    private void orderTwoPancakesWithTwoToppings(MyOrderActivity home) {
        // Works for a fresh basket and for one holding something else; in the second case the
        // order button brings up the replace dialog, which the caller answers.
        openMerchant(home, "Restaurants", "De Gouden Lepel");
        home.findViewById(R.id.menuTab).performClick();
        View menu = ((ViewFlipper) home.findViewById(R.id.merchant_detail_menu_flipper)).getCurrentView();
        category(menu, "Hoofdgerechten").performClick();
        category(menu, "Pannenkoeken").performClick();
        row(menu, "Pannenkoek naar keuze").performClick();
        idleUntil("the product", () -> "Pannenkoek naar keuze".equals(text(home, R.id.product_title)));

        // The option is named "Topping*"; clicking its row opens the value dialog tagged
        // "optionDialog".
        option(home, "Topping*").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView values = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("optionDialog")).getDialog().findViewById(R.id.optionsList);
        // Clicking list items 0 and 1 picks the first two toppings; a null view is enough for
        // performItemClick.
        values.performItemClick(null, 0, 0);
        values.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The plus button raises the quantity from 1 to 2.
        home.findViewById(R.id.btnPlusPrice).performClick();
        // The pattern accepts either decimal separator, so "€20.00" and "€20,00" both pass
        // whatever the locale.
        assertTrue(text(home, R.id.product_total_price).matches("€20[.,]00"));
        home.findViewById(R.id.btnOrderMeal).performClick();
    }

    /** The device knows its position (user at the given place, location permission granted). */
    private static void at(double latitude, double longitude) {
        // The permission is granted first because the app only asks the location manager when it
        // is allowed to.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A current time on the fix keeps the app from treating it as a stale position.
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the registered listeners and makes it the last known
        // location.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Android hands an intent for the main screen (single task) to the running one. */
    private static void deliver(MyOrderActivity home, Intent intent) {
        // onNewIntent is protected, so it is called reflectively; the idle then runs the screen
        // change it posts.
        ReflectionHelpers.callInstanceMethod(home, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown product row with that title under the view. */
    private static View row(View root, String title) {
        // Searches only visible views, then climbs from the matching title to the nearest
        // SwipeView ancestor, which is the whole product row.
        for (View view : shown(root)) {
            if (view.getId() == R.id.merchantProductTitle && title.equals(((TextView) view).getText().toString())) {
                View row = view;
                while (!(row instanceof SwipeView)) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        // Throwing AssertionError makes a missing row fail the test with the product named, and
        // lets a waiting condition try again only if it catches errors.
        throw new AssertionError("no product " + title);
    }

    private static View option(MyOrderActivity home, String name) {
        // The option row is the direct parent of its name view.
        for (View view : shown(home.findViewById(R.id.product_option_layout))) {
            if (view.getId() == R.id.option_name && name.equals(((TextView) view).getText().toString())) {
                return (View) view.getParent();
            }
        }
        throw new AssertionError("no option " + name);
    }

    /** The shown row under the root that has the text in the view with that id. */
    private static View rowWith(View root, String text, int id) {
        for (View view : shown(root)) {
            if (view.getId() == id && text.equals(((TextView) view).getText().toString())) {
                View row = view;
                while (row.getParent() != root) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static View category(View root, String name) {
        for (View view : shown(root)) {
            // Categories are found by the Category object in a view's tag rather than by displayed
            // text.
            if (view.getTag() instanceof Category && name.equals(((Category) view.getTag()).getName())) {
                return view;
            }
        }
        throw new AssertionError("no category " + name);
    }

    /**
     * Collects the view and its visible descendants depth first; a hidden or gone group drops its
     * whole subtree, whatever its children's own visibility.
     */
    private static List<View> shown(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Returns "" when the view is absent, so waiting conditions compare unequal instead of
     * throwing before the screen is built.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Same as above, but searching the whole activity window.
     */
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * A down and an up at the same point 50 ms apart form one tap on the view.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }


    /**
     * Reads the amount of the current order's total, which the basket assertions compare with a
     * small tolerance.
     */
    private static double total() {
        return MyOrderStateChangeManager.getInstance().getState().getCurrentOrder().getTotal().getAmount();
    }

    /**
     * Robolectric records the resource a drawable was created from, which identifies pressed and
     * normal icons.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Only adapter positions between the header and footer views are read, each as a Merchant.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((Merchant) adapter.getItem(i)).getName());
        }
        return names;
    }

    /**
     * Gives an empty list while the favourites list is not shown, and skips items that are neither
     * merchants nor products.
     */
    private static List<String> favourites(MyOrderActivity home) {
        List<String> names = new ArrayList<>();
        ListView list = home.findViewById(R.id.list_fav);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Merchant) {
                names.add(((Merchant) item).getName());
            } else if (item instanceof Product) {
                names.add(((Product) item).getName());
            }
        }
        return names;
    }

    /** Opens the scanner from the menu with the camera allowed; the device's camera shows its preview. */
    private Camera openScanner(MyOrderActivity home) {
        // Camera info at index 0 gives the shadow a camera to open; the permission is granted
        // before the scanner asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        home.changeFragment(new Intent(MyOrderMenuFactory.ACTION_SCAN));
        shadowOf(Looper.getMainLooper()).idle();
        createSurface(home);
        Fragment scanner = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The camera field is set only once the scanner has opened it, and the preview must be
        // running before frames are fed.
        idleUntil("the camera preview", () -> ReflectionHelpers.getField(scanner, "camera") != null
                && shadowOf((Camera) ReflectionHelpers.getField(scanner, "camera")).isPreviewing());
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /** The camera view's surface appears: the callbacks the scanner registered are told. */
    private static void createSurface(MyOrderActivity home) {
        // Robolectric creates no real surfaces, so surfaceCreated is called on every callback the
        // scanner registered on the view's holder.
        SurfaceView cameraView = home.findViewById(R.id.cameraView);
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }
    }

    /**
     * Holds the code before the camera until the product heads the scanned list with its count
     * from the basket, or with no product until a dialog asks.
     */
    private void scan(MyOrderActivity home, Camera camera, String code, String product) throws Exception {
        // The frame is built once at the preview size and reused for every attempt.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = qrFrame(code, size.width, size.height);
        // The dialog showing before the scan is kept so that a new one can be recognised by
        // identity.
        Dialog before = ShadowDialog.getLatestDialog();
        idleUntil("the scan of " + code, () -> {
            // Every check feeds the frame again, so a frame dropped while the scanner is busy is
            // retried.
            shadowOf(camera).invokePreviewCallback(frame);
            return product == null ? ShadowDialog.getLatestDialog() != before
                    : product.equals(text(home, R.id.merchantProductTitle)) && "1".equals(text(home, R.id.merchantCounter));
        });
    }

    /** A camera frame (its luminance plane) showing the text as a QR code near the top, where the scanner's window starts. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code is half the shorter side; for a 640×480 preview it is 240 px square, starting
        // 200 px from the left and 30 rows (side / 8) from the top.
        int side = Math.min(width, height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // Width × height × 3 / 2 is the size of an NV21 frame; only the first width × height
        // bytes, the luminance, are written, and the chroma stays zero.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - (width - side) / 2;
                int cy = y - side / 8;
                boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                // Dark modules become luminance 0 and everything else 255, giving the highest
                // contrast.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    private static List<String> sorted(List<String> values) {
        // Sorts a copy, so the list read from the adapter is left as it was.
        List<String> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy;
    }
}
