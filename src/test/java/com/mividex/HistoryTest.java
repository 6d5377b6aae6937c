/*
 * Tests the transaction history against orders seeded on the fake server. It covers paging with a
 * retry after network loss and while offline, text search, category, licence plate and date
 * filters, e-mailing selected or filtered orders, order and fuel receipt details, and social
 * sharing. Orders are seeded before login, the transactions list is opened, and each check waits
 * with idleUntil on the order ids the list shows. The helpers at the end read texts from views,
 * find a visible row by order id, and set the open date picker found through the base's home
 * controller.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mividex.app.notification.GCMNotificationHelper;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.utils.JsonParserHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.transaction.FuelTransactionDetailFragment;

import nl.mividex.lib.model.MOHistory;
import nl.mividex.lib.http.utils.MOApiConnectionImplV2;
import nl.mividex.lib.ui.v2.MONotificationView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryTest extends AppTestBase {

    /**
     * This is one day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The L makes the product
     * long, so day offsets multiplied by it cannot overflow int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void pagedListWithSearchCategoryPlateAndDateFilters() throws Exception {
        String user = server().addUser("lisa@example.com", null, "Lisa", "de Vries");
        long now = System.currentTimeMillis();
        // Fifty orders dated 100 to 149 days back fill the history. The first page of 50 is the
        // three recent orders plus the 47 newest of these, which leaves 3 for the next page, hence
        // the 53 later.
        for (int i = 0; i < 50; i++) {
            server().addOrder(user, now - (100 + i) * DAY, "SUBMITTED", null, "2001");
        }
        String cafe = server().addOrder(user, now - 60 * DAY, "SUBMITTED", null, "2003", "2002");
        String steak = server().addOrder(user, now - 10 * DAY, "SUBMITTED", "12-AB-34", "1001", "1001", "1003");
        String lasagne = server().addOrder(user, now - 3 * DAY, "PENDING", "99-ZZ-11", "1002");
        MyOrderActivity home = loggedIn("lisa@example.com");
        ListView list = openTransactions(home);
        idleUntil("the first page", () -> orderIds(list).size() == 50);
        // Newest first: lasagne from 3 days back, steak from 10 and cafe from 60.
        assertEquals(List.of(lasagne, steak, cafe), orderIds(list).subList(0, 3));
        View row = row(list, steak);
        assertEquals(List.of("De Gouden Lepel", "Damrak 12, Amsterdam, Biefstuk met friet, Verse jus d'orange", "€40.75"),
                List.of(text(row, R.id.title), text(row, R.id.description), text(row, R.id.price)));
        // A next page lost on the network is asked for again at the next scroll.
        String base = MOApiConnectionImplV2.getInstance().getBaseURL();
        // The API base points at an unreachable URL only for this scroll. It is restored in
        // finally, so later requests in the test reach the server even if the wait fails.
        MOApiConnectionImplV2.getInstance().setBaseURL(unreachableApiUrl());
        try {
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            idleUntilAnswered();
        } finally {
            MOApiConnectionImplV2.getInstance().setBaseURL(base);
        }
        // The lost page added no rows.
        assertEquals(50, orderIds(list).size());
        // Offline the scroll and a pull to refresh only show the error: the spinner stops and the
        // page is asked for again once online.
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline; the saved network info is put back
        // below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.setSelection(list.getCount() - 3);
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout refresh = home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.container);
        // The spinner is started by hand and onRefresh is called on the content fragment directly.
        // Offline, the fragment must stop the spinner.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefresh();
        assertFalse(refresh.isRefreshing());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        list.setSelection(list.getCount() - 2);
        // Back online, a scroll near the end asks for the page again, and its 3 orders arrive,
        // giving 53.
        idleUntil("the next page", () -> orderIds(list).size() == 53);

        AutoCompleteTextView search = home.findViewById(R.id.autoCompleteTextView);
        search.setText("LASAGNE");
        // The upper-case search still finds only the lasagne order. The header click below clears
        // it, and the first page of 50 returns.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil("the search", () -> orderIds(list).equals(List.of(lasagne)));
        home.findViewById(R.id.relativeHeader).performClick();
        idleUntil("all orders", () -> orderIds(list).size() == 50);

        home.findViewById(R.id.btn_category).performClick();
        pick("Restaurants");
        // Restaurants matches lasagne and steak but not cafe. The plate filter then narrows this
        // to steak, and the header names both filters.
        idleUntil("the restaurant orders", () -> orderIds(list).equals(List.of(lasagne, steak)));
        home.findViewById(R.id.btn_licenseplate).performClick();
        pick("12-AB-34");
        idleUntil("the plate's orders", () -> orderIds(list).equals(List.of(steak)));
        assertEquals("Filtered by 12-AB-34, Restaurants", text(home.findViewById(R.id.content_frame), R.id.txt_last_transactions));
        home.findViewById(R.id.relativeHeader).performClick();

        home.findViewById(R.id.btn_date).performClick();
        // The first pick sets the start 70 days back and the second sets the end 5 days back. That
        // keeps steak (10 days) and cafe (60 days) and drops lasagne (3 days) and the orders from
        // 100 days and more.
        pickDate(now - 70 * DAY);
        pickDate(now - 5 * DAY);
        idleUntil("the orders in the period", () -> orderIds(list).equals(List.of(steak, cafe)));
        // Turned while a date picker shows, the phone closes it: its date could reach no screen.
        home.findViewById(R.id.btn_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // this.home is the base's controller and is recreated. The local home still refers to the
        // activity from before, so the dialog is looked up on the new activity.
        this.home.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(this.home.get().getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void emailReportOfSelectedOrAllFilteredOrders() {
        String user = server().addUser("joost@example.com", null, "Joost", "Smit");
        long now = System.currentTimeMillis();
        String cafe = server().addOrder(user, now - 3 * DAY, "SUBMITTED", null, "2001");
        String lunch = server().addOrder(user, now - 2 * DAY, "SUBMITTED", null, "1002");
        String dinner = server().addOrder(user, now - DAY, "SUBMITTED", null, "1001", "1003");
        MyOrderActivity home = loggedIn("joost@example.com");
        ListView list = openTransactions(home);
        idleUntil("the orders", () -> orderIds(list).size() == 3);

        // In select mode, a row click selects the order. The server's report must hold exactly the
        // two chosen orders, dinner then cafe.
        shadowOf(home).clickMenuItem(R.id.action_select);
        row(list, dinner).performClick();
        row(list, cafe).performClick();
        assertTrue(home.findViewById(R.id.sendEmail).isShown());
        home.findViewById(R.id.sendEmail).performClick();
        idleUntil("the confirmation", () -> MONotificationView.getLastNotificationShown() != null
                && "The transactions have been e-mailed".equals(MONotificationView.getLastNotificationShown().getMessage()));
        assertEquals(List.of(dinner, cafe), server().getSentReport("joost@example.com"));

        // A filter chosen while selecting selects all orders it matches.
        home.findViewById(R.id.btn_category).performClick();
        pick("Restaurants");
        // Dinner and lunch are restaurant orders and cafe is not.
        idleUntil("the restaurant orders", () -> orderIds(list).equals(List.of(dinner, lunch)));
        home.findViewById(R.id.sendEmail).performClick();
        idleUntil("the second report", () -> server().getSentReport("joost@example.com").equals(List.of(dinner, lunch)));
        // The answer to a report that comes after the user has gone home changes nothing.
        home.findViewById(R.id.sendEmail).performClick();
        // Going home and running the pending transactions replaces the list before the report's
        // answer comes in, and idleUntilAnswered then lets that answer arrive.
        home.changeFragment(new Intent(IntentEnum.ACTION_HOME.getActionString()));
        home.getSupportFragmentManager().executePendingTransactions();
        idleUntilAnswered();
    }

    @Test
    public void orderDetailsAndSharedFuelReceipt() throws Exception {
        String user = server().addUser("emma@example.com", null, "Emma", "Bos");
        long now = System.currentTimeMillis();
        String dinner = server().addOrder(user, now - DAY, "SUBMITTED", null, "1001", "1001", "1003");
        // The receipt below shows these figures as €50.00 chosen, 25.0 litres and €1.859 per
        // litre.
        String fuel = server().addFuelOrder(user, now, "F1", "2", 5000, 25000, 1859);
        MyOrderActivity home = loggedIn("emma@example.com");
        ListView list = openTransactions(home);
        idleUntil("the orders", () -> orderIds(list).size() == 2);
        // The fuel order's row is described by its station's address and Brandstof.
        assertEquals("Amsteldijk 140, Amsterdam, Brandstof", text(row(list, fuel), R.id.description));
        row(list, dinner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View details = home.findViewById(R.id.content_frame);
        assertEquals("Betaald", text(details, R.id.title));
        // The item 1001 appears twice in the order and so shows as one line with quantity 2. The
        // total is 2 × 18.50 + 3.75 = 40.75.
        assertEquals(List.of("2", "Biefstuk met friet", "€18.50", "1", "Verse jus d'orange", "€3.75"), texts(details.findViewById(R.id.order_info)));
        assertEquals("€40.75", text(details, R.id.remaining_amount));

        // The fuel flow hands on the finished order with its station and asks for the receipt.
        FuelOrder order = new FuelOrder();
        order.setStation(JsonParserHelper.getObjectMapper().readValue(
                "{\"stationId\": \"F1\", \"name\": \"Tankstation Amstel\", \"showSocialSharing\": true}", FuelStation.class));
        new GCMNotificationHelper().showReceipt(fuel, order, home);
        // showReceipt starts an activity, and its intent is passed to home as a new intent, which
        // opens the receipt.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, shadowOf(home).getNextStartedActivity());
        // The user goes home as soon as the receipt shows, before the user's details have arrived.
        long end = System.currentTimeMillis() + 20000;
        // The main looper runs one task at a time, so the test stops as soon as the receipt
        // fragment is in place and before later tasks run. The 20-second limit fails the test
        // instead of looping forever.
        while (!(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FuelTransactionDetailFragment)) {
            assertTrue("the fuel receipt", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        home.changeFragment(new Intent(IntentEnum.ACTION_HOME.getActionString()));
        home.getSupportFragmentManager().executePendingTransactions();
        idleUntilAnswered();
        // Once the late answer has been handled, the receipt is requested again and must come up
        // in full with sharing.
        new GCMNotificationHelper().showReceipt(fuel, order, home);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, shadowOf(home).getNextStartedActivity());
        idleUntil("the fuel receipt with sharing", () -> home.findViewById(R.id.sharelinkedin) != null);
        View receipt = home.findViewById(R.id.content_frame);
        assertEquals(List.of("Chosen amount", "€50.00", "€50.00", "25.0 litres at €1.859 per litre", "Brandstof", "€46.48"),
                texts(receipt.findViewById(R.id.order_info)));
        // 25 × 1.859 = 46.475 is shown as €46.48, and 50.00 − 46.48 leaves €3.52.
        assertEquals("€3.52", text(receipt, R.id.remaining_amount));
        // Offline the share is not counted: the row stays for the next share.
        clickWhileAuthOffline(home.findViewById(R.id.sharelinkedin));
        assertTrue(home.findViewById(R.id.sharelinkedin).isShown());
        shadowOf(home).getNextStartedActivity();
        home.findViewById(R.id.sharelinkedin).performClick();
        // Online, the click opens a LinkedIn share link. The row goes once the share counts, and
        // the server records socialSharing for the user.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("https://www.linkedin.com/shareArticle"));
        idleUntil("the share row to go", () -> !home.findViewById(R.id.sharelinkedin).isShown());
        assertTrue(server().getUser("emma@example.com").get("socialSharing").asBoolean());
    }

    private MyOrderActivity loggedIn(String email) {
        MyOrderActivity home = startHome();
        logIn(home, email);
        // The test waits until the app's state holds the user, so that later steps run as a
        // logged-in user.
        idleUntil("the user", () -> MyOrderStateChangeManager.getInstance().getState().getUser() != null);
        return home;
    }

    /** Sets the open date dialog to this day and confirms it. */
    private void pickDate(long time) {
        shadowOf(Looper.getMainLooper()).idle();
        // The picker belongs to the DialogFragment tagged dialog on the base's home controller.
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        // Calendar.MONTH is zero-based, as updateDate's month argument is, so it is passed
        // unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts shown in this view, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown TextViews are collected, so hidden labels are left out, and a TextView's own
        // children are not searched.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static View row(ListView list, String orderId) {
        // Only rows on screen are searched, since child i shows the item at the first visible
        // position plus i. An order that is not visible throws AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof MOHistory && ((MOHistory) item).getId().equals(orderId)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of order " + orderId);
    }
}
