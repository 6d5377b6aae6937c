/*
 * Exercises the fuel flow end to end against the fake server. It covers listing and mapping nearby
 * stations, ordering at a pump and paying from the wallet through fuelling to the share and
 * receipt screens, and a push about a closed station that ends on the error screen. Each test
 * places the device with startHomeAt before the app starts. It follows each activity the app
 * launches with nextStarted and waits for asynchronous answers with idleUntil. putDeviceAt is
 * called again right after proceeding at a pump, so a fresh GPS fix is present when the order is
 * placed.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.mividex.core.IntentEnum;
import com.mividex.core.Location.LocationService;
import com.mividex.core.utils.CoreUtils;
import com.mividex.mofuel.FuelOverviewActivity;
import com.mividex.mofuel.FuelStationInfoActivity;
import com.mividex.mofuel.map.FuelMapActivity;
import com.mividex.ui.MyOrderActivity;

import com.mividex.checkout.MOPaymentActivity;
import com.mividex.mofuel.FuelErrorActivity;
import com.mividex.mofuel.FuelShareActivity;
import com.mividex.mofuel.session.FuelSessionAbortedActivity;
import com.mividex.mofuel.session.FuelSessionActivity;

import nl.mividex.lib.app.MyOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

public class FuelTest extends AppTestBase {

    @Test
    public void stationsNearestFirstOnListAndMapOpenTheirInfo() {
        // The device sits at the coordinates that the map part below uses for Tankstation Amstel,
        // which is why that station heads the nearest-first list.
        MyOrderActivity main = startHomeAt(52.3506, 4.9059);
        main.changeFragment(new Intent(IntentEnum.ACTION_FUEL.getActionString()));
        FuelOverviewActivity overview = nextStarted(main, FuelOverviewActivity.class);
        ListView list = overview.findViewById(R.id.fuel_overview_list);
        // Header views count as adapter items, so the stations have loaded only once the count
        // exceeds the number of headers.
        idleUntil("the stations", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        List<String> names = new ArrayList<>();
        // Rows are read through the adapter starting just past the headers, so the order compared
        // is the adapter's order.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.fuel_station_name)).getText().toString());
        }
        assertEquals(List.of("Tankstation Amstel", "Autotank Zuid", "Brandstof Westpoort"), names);
        // The third station's row, two past the headers, must show Closed as its opening times.
        assertEquals("Closed", ((TextView) row(list, list.getHeaderViewsCount() + 2).findViewById(R.id.fuel_station_opening_times)).getText().toString());

        overview.findViewById(R.id.fuel_overview_map).performClick();
        FuelMapActivity map = nextStarted(overview, FuelMapActivity.class);
        MapView mapView = map.findViewById(R.id.map);
        // The station's screen point comes from the map projection. The touch 10 pixels above it
        // is repeated inside the wait until an info window with the fuel button appears.
        Point station = mapView.getMap().getProjection().toScreenLocation(new LatLng(52.3506, 4.9059));
        idleUntil("the station's info window", () -> {
            touch(mapView, station.x, station.y - 10);
            return mapView.findViewById(R.id.fuel_button) != null;
        });
        assertEquals("Tankstation Amstel", ((TextView) mapView.findViewById(R.id.fuel_Station_name)).getText().toString());
        View fuelButton = mapView.findViewById(R.id.fuel_button);
        // The touch at 1,1 is made only after layout has given the button a width, so that the
        // point falls within the button.
        idleUntil("the info window's layout", () -> fuelButton.getWidth() > 0);
        touch(fuelButton, 1, 1);
        FuelStationInfoActivity info = nextStarted(map, FuelStationInfoActivity.class);
        assertEquals("Tankstation Amstel", ((TextView) info.findViewById(R.id.fuel_station_name)).getText().toString());
        assertEquals("Amsteldijk, Amsterdam", ((TextView) info.findViewById(R.id.fuel_station_address)).getText().toString());
        assertEquals("5 cent korting per liter", ((TextView) info.findViewById(R.id.fuelstation_discount_message)).getText().toString());
    }

    @Test
    public void orderAtPumpPayFromWalletFuelAndShare() throws Exception {
        server().addUser("tanker@example.com", null, "Tom", "Tanker");
        // The amount is in cents, so this is 50.00. After paying 10.00 and getting a 0.26 refund,
        // the wallet is expected at 50.00 − 10.00 + 0.26 = 40.26 below.
        server().depositToWallet("tanker@example.com", 5000);
        MyOrderActivity main = startHomeAt(52.3506, 4.9059);
        logIn(main, "tanker@example.com");
        main.changeFragment(new Intent(IntentEnum.ACTION_FUEL.getActionString()));
        FuelOverviewActivity overview = nextStarted(main, FuelOverviewActivity.class);
        ListView list = overview.findViewById(R.id.fuel_overview_list);
        idleUntil("the stations", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        row(list, list.getHeaderViewsCount()).performClick();
        FuelStationInfoActivity info = nextStarted(overview, FuelStationInfoActivity.class);
        // With the safety notice closed, the cover-flow selection and three minus clicks set up
        // the order; proceed stays disabled until a pump is available.
        info.findViewById(R.id.close_safety).performClick();
        ((AdapterView<?>) info.findViewById(R.id.fancyCoverFlow)).setSelection(1);
        for (int i = 0; i < 3; i++) {
            info.findViewById(R.id.fuel_station_minus).performClick();
        }
        idleUntil("a pump", () -> info.findViewById(R.id.fuel_station_proceed).isEnabled());
        info.findViewById(R.id.fuel_station_proceed).performClick();
        // A fresh fix is simulated after proceeding. The payment screen is then awaited instead of
        // taken at once, because it starts only after asynchronous work.
        putDeviceAt(52.3506, 4.9059);
        idleUntil("the payment screen", () -> shadowOf(info).peekNextStartedActivity() != null);
        MOPaymentActivity payment = nextStarted(info, MOPaymentActivity.class);
        assertEquals("Pump 1", ((TextView) payment.findViewById(R.id.pump_label)).getText().toString());
        payFromWallet(payment);
        // The payment screen's result intent is handed to the home controller as a new intent, and
        // main then starts the fuel session, which is built from main's next started activity.
        home.newIntent(shadowOf(payment).getNextStartedActivity());
        // setup runs create, start and resume, so the session screen is live before it is
        // recreated.
        ActivityController<FuelSessionActivity> session = Robolectric.buildActivity(FuelSessionActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The phone is turned: the screen is made anew, and only the new one goes on.
        session.recreate();
        assertEquals("Start fuelling at pump 1", ((TextView) session.get().findViewById(R.id.title)).getText().toString());
        session.get().findViewById(R.id.abort).performClick();
        // The session is paused while the aborted screen shows and is resumed after that screen
        // finishes itself. The session must then still finish and open the share screen.
        session.pause();
        FuelSessionAbortedActivity aborted = nextStarted(session.get(), FuelSessionAbortedActivity.class);
        aborted.findViewById(R.id.fuel_session_abort).performClick();
        assertTrue(aborted.isFinishing());
        session.resume();
        idleUntil("the fuelling", session.get()::isFinishing);
        FuelShareActivity share = nextStarted(session.get(), FuelShareActivity.class);
        // Worked figures: 10.00 paid buys 5.266 litres at 1.899 per litre (5.266 × 1.899 ≈ 10.00),
        // shown as 5.27. At 5 cent per litre the discount is 5.266 × 0.05 ≈ 0.26, and it is
        // refunded.
        assertEquals("You fuelled 5.27 litres for 10.00 with a discount of 0.26. 0.26 will be refunded.",
                ((TextView) share.findViewById(R.id.result_label)).getText().toString());
        // The main looper's clock is moved on two seconds before the share options are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil("the share options", () -> share.findViewById(R.id.shareOptions).getVisibility() == View.VISIBLE);
        // Offline the share is not counted: the options stay for the next share.
        clickWhileAuthOffline(share.findViewById(R.id.sharelinkedin));
        assertEquals(View.VISIBLE, share.findViewById(R.id.shareOptions).getVisibility());
        // The activity started by the offline click is taken off the queue, so the next
        // getNextStartedActivity sees the one from the online share.
        shadowOf(share).getNextStartedActivity();
        share.findViewById(R.id.sharelinkedin).performClick();
        idleUntil("the share to count", () -> share.findViewById(R.id.shareOptions).getVisibility() == View.GONE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(share).getNextStartedActivity().getAction());
        // The wallets are refreshed explicitly. compareTo is used so that a balance with another
        // scale, such as 40.260, still equals 40.26.
        MyOrder.getInstance().updateWallets(null, null, share);
        idleUntil("the wallet balance", () -> MyOrder.getInstance().getPrimaryWallet().getBalance().compareTo(new BigDecimal("40.26")) == 0);
        // No further activity was started after the share, so the result screen was opened only
        // once.
        assertNull("one result screen", shadowOf(share).getNextStartedActivity());

        // The receipt: the refuelling is an order in the history under its own id.
        share.findViewById(R.id.show_receipt).performClick();
        // Show receipt starts an activity whose intent goes to the home controller, which puts the
        // receipt into main's content frame. The wait checks that the receipt's remaining amount
        // view is shown.
        home.newIntent(shadowOf(share).getNextStartedActivity());
        idleUntil("the fuel receipt", () -> main.findViewById(R.id.remaining_amount) != null && main.findViewById(R.id.remaining_amount).isShown());
        View receipt = main.findViewById(R.id.content_frame);
        assertEquals("Tankstation Amstel", ((TextView) receipt.findViewById(R.id.merchant_name)).getText().toString());
        ViewGroup rows = receipt.findViewById(R.id.order_info);
        // The third child of the order info is the fuel line, which gives the exact 5.266 litres
        // that the share text rounds to 5.27.
        assertEquals("5.266 litres at €1.899 per litre", ((TextView) rows.getChildAt(2).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void orderAtAClosedStationFromAPushEndsOnTheErrorScreen() {
        server().addUser("nacht@example.com", null, "Nina", "Nacht");
        // The device is placed elsewhere for this test. The push names station F3 and asks,
        // through showStationDetail, for its detail screen directly.
        MyOrderActivity main = startHomeAt(52.4005, 4.8202);
        logIn(main, "nacht@example.com");
        main.changeFragment(new Intent(IntentEnum.ACTION_FUEL_PUSH.getActionString()).putExtra("id", "F3").putExtra("showStationDetail", true));
        FuelOverviewActivity overview = nextStarted(main, FuelOverviewActivity.class);
        // The overview starts the station info by itself here, so the test waits for that start
        // instead of clicking a row.
        idleUntil("the station", () -> shadowOf(overview).peekNextStartedActivity() != null);
        FuelStationInfoActivity info = nextStarted(overview, FuelStationInfoActivity.class);
        ((AdapterView<?>) info.findViewById(R.id.fancyCoverFlow)).setSelection(1);
        idleUntil("a pump", () -> info.findViewById(R.id.fuel_station_proceed).isEnabled());
        info.findViewById(R.id.fuel_station_proceed).performClick();
        putDeviceAt(52.4005, 4.8202);
        // Proceeding at this closed station must start the error screen instead of payment. Its
        // title has to be visible, and its abort button finishes it.
        idleUntil("the answer", () -> shadowOf(info).peekNextStartedActivity() != null);
        FuelErrorActivity error = nextStarted(info, FuelErrorActivity.class);
        assertEquals(View.VISIBLE, error.findViewById(R.id.title).getVisibility());
        error.findViewById(R.id.fuel_session_abort).performClick();
        assertTrue(error.isFinishing());
    }

    /** Starts the app in a new process on a device at this position. */
    private MyOrderActivity startHomeAt(double latitude, double longitude) {
        // Both static fields are cleared so that no location object kept in them from an earlier
        // test is reused when the app starts again.
        ReflectionHelpers.setStaticField(CoreUtils.class, "locationService", null);
        ReflectionHelpers.setStaticField(LocationService.class, "locationManager", null);
        putDeviceAt(latitude, longitude);
        return startHome();
    }

    /** The device's location is on and its providers report this position. */
    private static void putDeviceAt(double latitude, double longitude) {
        // Fine location permission, the location setting and the GPS provider are all enabled
        // before the fix is simulated. The 5 m accuracy and the current time give the app a
        // precise, recent fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    private static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A new row view is built from the adapter with no view to recycle, so rows outside the
        // visible area can be read as well.
        return adapter.getView(position, null, list);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time make one tap, and both events carry meta
        // state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
