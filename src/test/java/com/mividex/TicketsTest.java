/*
 * Runs the cinema, event and ticket screens of the main activity under Robolectric against the
 * test server and a device fix simulated in Amsterdam. Tests reach a screen by tapping a home tile
 * through openTile or by sending an action intent to changeFragment, then choose from dialogs
 * through dialogList and pick, which read the fragment tagged "dialog". A purchase builds the
 * payment activity the main screen started, pays it from the wallet, and feeds the intent the
 * payment starts next back to the main activity through ticketShown, which waits for the
 * TicketDetailFragment. assertBalance then refreshes the wallet and waits for the expected
 * balance; wallet amounts are set up in cents and checked in euros.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mividex.checkout.MOPaymentActivity;
import com.mividex.core.Location.LocationService;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.Movie;
import com.mividex.core.api.model.Ticket;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.ticket.TicketDetailFragment;

import nl.mividex.lib.app.MyOrder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TicketsTest extends AppTestBase {

    /** A new app process on a device in Amsterdam. */
    @Before
    public void inAmsterdam() {
        // Clearing these static fields makes the app look up its location service and manager
        // again, as in a new process, so they pick up the fix simulated below rather than one kept
        // from an earlier test.
        ReflectionHelpers.setStaticField(CoreUtils.class, "locationService", null);
        ReflectionHelpers.setStaticField(LocationService.class, "locationManager", null);
        // Granted before the fix is simulated, so the location manager hands it out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.3745);
        location.setLongitude(4.897);
        // A current time keeps the fix from counting as stale.
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    @Test
    public void cinemaMoviesFilteredByDateAndTimeBoughtFromTheWallet() {
        server().addUser("cineast@example.com", null, "Cor", "Cineast");
        // 5000 cents is €50.00; two tickets at €11.00 leave the €28.00 checked at the end.
        server().depositToWallet("cineast@example.com", 5000);
        MyOrderActivity home = startHome();
        logIn(home, "cineast@example.com");
        openTile(home, "Bioscopen");
        ListView cinemas = home.findViewById(R.id.merchantListView);
        // Three cinemas, counted without the list's header views.
        idleUntil("the cinemas", () -> cinemas.getAdapter() != null && cinemas.getAdapter().getCount() - cinemas.getHeaderViewsCount() == 3);
        // The first cinema sits right after the headers.
        assertEquals("Grand Cinema Amsterdam", ((Merchant) cinemas.getAdapter().getItem(cinemas.getHeaderViewsCount())).getName());
        home.findViewById(R.id.voucher_tab).performClick();
        ViewGroup vouchers = home.findViewById(R.id.performanceTicketLayout);
        // The voucher tab builds its rows as children of a layout, not a list, so they are counted
        // directly.
        idleUntil("the vouchers", () -> vouchers.getChildCount() == 4);
        home.findViewById(R.id.movie_tab).performClick();
        ListView movies = home.findViewById(R.id.listView1);
        // The movie list holds three of today's movies before any filter is changed.
        idleUntil("today's movies", () -> movies.getAdapter().getCount() == 3);

        // The list opens on today; the date button takes that filter off, a second tap picks a day.
        home.findViewById(R.id.btnDate).performClick();
        home.findViewById(R.id.btnDate).performClick();
        // Row 1 of the day dialog is the day after the first listed one.
        pick(home, R.id.listItem, 1);
        home.findViewById(R.id.btnTime).performClick();
        // The time list is read first so the row of 21:30 can be found by its text.
        ListView times = dialogList(home, R.id.listItem);
        pick(home, R.id.listItem, indexOf(times, "21:30"));
        // Only one movie plays at 21:30 on that day.
        assertEquals(List.of("Nachttrein"), names(movies));

        // This list has no header views, so position 0 is its first movie.
        movies.performItemClick(null, 0, 0);
        idleUntil("the movie's show", () -> "21:30".equals(text(home, R.id.txtMovieTime)));
        assertEquals("Bioscoop Vredenburg", text(home, R.id.txtCinemaName));
        TicketDetailFragment ticket = twoTicketsPaidFromTheWallet(home);
        assertEquals("Nachttrein", text(ticket.getView(), R.id.txtSTCeventTitleView));
        assertEquals("Bioscoop Vredenburg", text(ticket.getView(), R.id.txtPerformanceTitleView));
        // One pager page per ticket, two for the two ordered.
        assertEquals(2, ((ViewPager) ticket.getView().findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("21:30", text(ticket.getView(), R.id.time));
        assertBalance(home, "28.00");
    }

    @Test
    public void cinemaShowsTodaysMoviesAndSellsTicketsForOneFromItsMenu() {
        server().addUser("bios@example.com", null, "Bea", "Bios");
        // Enough for two tickets: €50.00 in cents.
        server().depositToWallet("bios@example.com", 5000);
        MyOrderActivity home = startHome();
        logIn(home, "bios@example.com");
        ViewGroup movies = cinemaMovies(home);
        // Four entries in the cinema's menu of today's movies; entry 1 is the one opened below.
        assertEquals(4, movies.getChildCount());
        assertEquals("Fietsen naar de Maan", text(movies.getChildAt(1), R.id.txtName));
        movies.getChildAt(1).performClick();
        idleUntil("the movie", () -> "13:00".equals(text(home, R.id.txtMovieTime)));
        assertEquals("Grand Cinema Amsterdam", text(home, R.id.txtCinemaName));

        // two tickets paid from the wallet: the tickets show, and no answer after the payment reaches a screen that left
        TicketDetailFragment ticket = twoTicketsPaidFromTheWallet(home);
        idleUntilAnswered();
        assertEquals("Fietsen naar de Maan", text(ticket.getView(), R.id.txtSTCeventTitleView));
        assertEquals(2, ((ViewPager) ticket.getView().findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void eventTicketsWithADiscountCodeAndTheFulfilmentForm() {
        server().addUser("jet@example.com", null, "Jet", "Jazz");
        // 10000 cents is €100.00; paying €54.50 leaves the €45.50 checked at the end.
        server().depositToWallet("jet@example.com", 10000);
        // The stored gender makes the fulfilment form preselect the female radio button, checked
        // below.
        server().setUserGender("jet@example.com", "VROUW");
        MyOrderActivity home = startHome();
        logIn(home, "jet@example.com");
        openTile(home, "Evenementen");
        ListView events = home.findViewById(R.id.eventsListView);
        idleUntil("the events", () -> events.getAdapter().getCount() == 2);
        home.findViewById(R.id.btnCityFilter).performClick();
        ListView cities = dialogList(home, R.id.filterList);
        // Rows are found by text, so the filter does not depend on the order of the cities.
        cities.setItemChecked(indexOf(cities, "Rotterdam"), true);
        cities.getRootView().findViewById(R.id.btnFilter).performClick();
        // Checked right after the tap, with no wait: the filter is applied on the main thread.
        assertEquals(1, events.getAdapter().getCount());

        events.performItemClick(null, 0, 0);
        idleUntil("the event", () -> "Zomerse jazz aan het water".equals(text(home, R.id.txtEventTag)));
        home.findViewById(R.id.txtReadMoreLess).performClick();
        // Idling the looper lets the expanded description be set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(home, R.id.txtEventDesc).startsWith("Het Maaskwartet speelt"));
        // Back from the description leads home, where the events are opened again.
        home.onBackPressed();
        // The events are reopened from their tile because back led home.
        ViewGroup performances = secondEventsPerformances(home);
        performances.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup prices = home.findViewById(R.id.performanceTicketLayout);
        prices.getChildAt(0).findViewById(R.id.imgTicketAdd).performClick();
        // Two taps on the first price add two tickets: €60.00, i.e. €30.00 each.
        prices.getChildAt(0).findViewById(R.id.imgTicketAdd).performClick();
        assertEquals(euros(60.0), text(home, R.id.txtTotalAmount));
        ((TextView) home.findViewById(R.id.edtApplyCode)).setText("JAZZ5");
        home.findViewById(R.id.btnApplyCode).performClick();
        idleUntil("the code refused", () -> MyOrderStateChangeManager.getInstance().getState().getNotification() != null
                && MyOrderStateChangeManager.getInstance().getState().getNotification().getMessage().contains("JAZZ5"));
        assertEquals(euros(60.0), text(home, R.id.txtTotalAmount));
        ((TextView) home.findViewById(R.id.edtApplyCode)).setText("JAZZ10");
        home.findViewById(R.id.btnApplyCode).performClick();
        // The accepted code lowers €60.00 to €54.50.
        idleUntil("the discount", () -> euros(54.5).equals(text(home, R.id.txtTotalAmount)));
        home.findViewById(R.id.btnSTCCheckout).performClick();
        idleUntil("the fulfilment form", () -> home.findViewById(R.id.btnContinue) != null);
        ViewGroup fields = home.findViewById(R.id.fulFillmentExtraInfo);
        // The first field of the form is prefilled with the user's first and last name.
        assertEquals("Jet Jazz", ((TextView) fields.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) fields.findViewById(R.id.gender_female)).isChecked());
        ((CheckBox) home.findViewById(R.id.terms_conditions)).setChecked(true);
        home.findViewById(R.id.btnContinue).performClick();
        // Continuing starts the payment activity instead of changing the fragment, so the test
        // waits for that started intent.
        idleUntil("the payment screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        MOPaymentActivity payment = nextStarted(home, MOPaymentActivity.class);
        // The payment screen asks for the discounted amount, not €60.00.
        assertEquals(euros(54.5), text(payment, R.id.txtpayableAmount));
        payFromWallet(payment);
        TicketDetailFragment ticket = ticketShown(home, payment);
        assertEquals("De Doelen", text(ticket.getView(), R.id.txtPerformanceTitleView));
        // €100.00 less €54.50.
        assertBalance(home, "45.50");
    }

    /** On a machine in UTC an event's performances show their Dutch times, as its tickets do. */
    @Test
    public void eventPerformancesShowTheirDutchTimes() {
        TimeZone machine = TimeZone.getDefault();
        // The default zone is process-wide, so the finally block restores it for the tests that
        // run after this one.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            MyOrderActivity home = startHome();
            ViewGroup performances = secondEventsPerformances(home);
            // Child 2 of the four performances, whose Dutch time is 20:30.
            String time = text(performances.getChildAt(2), R.id.txtPerformanceDate);
            assertTrue(time, time.endsWith(" 20:30"));
        } finally {
            TimeZone.setDefault(machine);
        }
    }

    /** The voucher's performance has no venue: it is listed as nationwide, and that city and a search find it. */
    @Test
    public void performanceWithoutAVenueIsNationwide() {
        MyOrderActivity home = startHome();
        // Opens event E3's details directly, without the tiles.
        home.changeFragment(new Intent(IntentEnum.ACTION_EVENT_DETAILS.getActionString()).putExtra("id", "E3"));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup performances = home.findViewById(R.id.stc_event_performance_list);
        idleUntil("the performance", () -> performances.getChildCount() == 2);
        home.findViewById(R.id.btnCityFilter).performClick();
        ListView cities = dialogList(home, R.id.filterList);
        // Filters on the app's own "nationwide" label, the city given to a performance without a
        // venue.
        cities.setItemChecked(indexOf(cities, home.getString(R.string.nationwide)), true);
        cities.getRootView().findViewById(R.id.btnFilter).performClick();
        assertEquals(home.getString(R.string.nationwide), text(performances.getChildAt(0), R.id.txtPerformanceLocation));
        ((TextView) home.findViewById(R.id.eventSearchBox)).setText("nation");
        // Advances the main looper's clock by 400 ms, running anything the search posted with a
        // delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        // Both performances are still shown, so "nation" matches the nationwide one.
        assertEquals(2, performances.getChildCount());
    }

    @Test
    public void ticketsListedWithTheirBarcodesAndRemoved() {
        server().addUser("tessa@example.com", null, "Tessa", "Teunissen");
        // Two tickets under one code and one under another; the list shows two entries.
        server().addTickets("tessa@example.com", "M1-106-1-2015", 2);
        server().addTickets("tessa@example.com", "PT211", 1);
        MyOrderActivity home = startHome();
        logIn(home, "tessa@example.com");
        home.changeFragment(new Intent(IntentEnum.ACTION_TICKETS.getActionString()));
        shadowOf(Looper.getMainLooper()).idle();
        ListView tickets = home.findViewById(R.id.listTicket);
        idleUntil("the tickets", () -> tickets.getAdapter().getCount() == 2);
        // Ticket rows are matched by their summary, see indexOf.
        tickets.performItemClick(null, indexOf(tickets, "De Vuurtoren"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = content(home).getView().findViewById(R.id.pager);
        // The chosen entry holds two tickets, one pager page each.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("20:15", text(pages.getChildAt(0), R.id.time));
        // The barcode image is filled in after the page shows, so it is waited for.
        idleUntil("the barcode", () -> ((ImageView) pages.getChildAt(0).findViewById(R.id.imageBarcode)).getDrawable() != null);

        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back rebuilds the ticket list, so the new ListView is fetched instead of reusing the old
        // one.
        ListView list = home.findViewById(R.id.listTicket);
        idleUntil("the tickets again", () -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, indexOf(list, "De Notenkraker"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Removal goes through the options menu and a confirmation dialog.
        shadowOf(home).clickMenuItem(R.id.action_removeTicket);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list is looked up again on each check because removing a ticket can replace the
        // view.
        idleUntil("the ticket list without it", () -> home.findViewById(R.id.listTicket) != null
                && ((ListView) home.findViewById(R.id.listTicket)).getAdapter().getCount() == 1);
    }

    private static String euros(double amount) {
        // The app's own price format builds the expected string, so the symbol and separators
        // match what the screen shows.
        return CoreUtils.priceFormat(RuntimeEnvironment.getApplication(), "EUR", CoreUtils.roundNumber(amount)).toString();
    }

    /** Opens the events from their tile and the second of the two; returns its four performances. */
    private ViewGroup secondEventsPerformances(MyOrderActivity home) {
        openTile(home, "Evenementen");
        ListView events = home.findViewById(R.id.eventsListView);
        idleUntil("the events", () -> events.getAdapter().getCount() == 2);
        // Position 1 is the second of the two events.
        events.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup performances = home.findViewById(R.id.stc_event_performance_list);
        idleUntil("the performances", () -> performances.getChildCount() == 4);
        return performances;
    }

    private void assertBalance(MyOrderActivity home, String euros) {
        // Refreshes the wallets from the server; the balance is then polled until it matches.
        MyOrder.getInstance().updateWallets(null, null, home);
        // compareTo ignores scale, so 28.0 and 28.00 count as equal, where equals would not.
        idleUntil("a balance of " + euros, () -> MyOrder.getInstance().getPrimaryWallet().getBalance().compareTo(new BigDecimal(euros)) == 0);
    }

    /** Orders two tickets for the movie's show shown and pays them from the wallet; returns the tickets the main screen shows. */
    private TicketDetailFragment twoTicketsPaidFromTheWallet(MyOrderActivity home) {
        // One tap on plus raises the quantity to two tickets.
        home.findViewById(R.id.btnPlusPrice).performClick();
        // The order button of the movie screen shares its id with the meal screen's.
        home.findViewById(R.id.btnOrderMeal).performClick();
        idleUntil("the payment screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        MOPaymentActivity payment = nextStarted(home, MOPaymentActivity.class);
        payFromWallet(payment);
        return ticketShown(home, payment);
    }

    /** The paid order's tickets, as the main screen opens them after the payment. */
    private TicketDetailFragment ticketShown(MyOrderActivity home, MOPaymentActivity payment) {
        // The intent the payment activity started next is delivered to the main activity through
        // the base's controller, as when the app returns to it.
        this.home.newIntent(shadowOf(payment).getNextStartedActivity());
        idleUntil("the ticket", () -> content(home) instanceof TicketDetailFragment);
        return (TicketDetailFragment) content(home);
    }

    private static ListView dialogList(MyOrderActivity home, int list) {
        // Idles only once, without polling, so the dialog has to be shown by the end of that idle.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(list);
    }

    private static void pick(MyOrderActivity home, int list, int position) {
        dialogList(home, list).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the list whose item (or ticket summary) is the text. */
    private static int indexOf(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Tickets are matched by their summary and any other item by its string form, e.g. a
            // city name or "21:30".
            if (item.equals(row instanceof Ticket ? ((Ticket) row).getSummary() : String.valueOf(row))) {
                return i;
            }
        }
        // A missing row fails at once with its text, rather than as a click on a wrong position.
        throw new AssertionError("no " + item);
    }

    private static List<String> names(ListView movies) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < movies.getAdapter().getCount(); i++) {
            // Every item of this adapter has to be a Movie; there are no header rows to skip.
            names.add(((Movie) movies.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static Fragment content(MyOrderActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // An empty string for a missing view lets waits compare texts before the screen is built.
        return view == null ? "" : view.getText().toString();
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
