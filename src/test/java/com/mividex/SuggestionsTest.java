/*
 * Robolectric tests of the location-based suggestions: a parking suggestion that leads through
 * starting, paying for and stopping a session, and the home overlay listing parking and fuel
 * nearby. A shared helper grants the location permission, logs in a new user and sends a fixed GPS
 * fix. View text is read through small helpers that return "" or skip rows when a view is missing,
 * so wait conditions can be checked before screens finish loading. The default time zone is a
 * JVM-wide setting, so it is swapped before each test and restored after it.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mividex.checkout.MOPaymentActivity;
import com.mividex.core.IntentEnum;
import com.mividex.mooverlay.HomeOverlayFragment;
import com.mividex.parking.ParkingActivity;
import com.mividex.suggestions.SuggestionsHomeActivity;
import com.mividex.suggestions.SuggestionsLogActivity;
import com.mividex.ui.MyOrderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SuggestionsTest extends AppTestBase {

    private final TimeZone deviceZone = TimeZone.getDefault();

    /** The app reads parking times on a Dutch phone's clock. */
    @Before
    public void dutchPhone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
    }

    @After
    public void restorePhone() {
        // Without this restore, the Amsterdam zone would leak into every later test in the same
        // JVM.
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void suggestionsOfferToStartParkingThenToStopIt() {
        loggedInOnDamrak("carla@example.com");
        server().depositToWallet("carla@example.com", 5000);
        SuggestionsHomeActivity suggestions = Robolectric.buildActivity(SuggestionsHomeActivity.class).setup().get();
        // `text` returns "" until the view exists, so an empty tariff means the suggestion has not
        // loaded yet.
        idleUntil("the tariff", () -> !text(suggestions, R.id.parkingTariff).isEmpty());
        assertEquals("6.0 EUR per hour", text(suggestions, R.id.parkingTariff));
        assertEquals("Damrak, 1", text(suggestions, R.id.parkingAddress));
        assertEquals("Zone 363", text(suggestions, R.id.parkingZonecode));
        // Clearing first makes the next started activity the one the button opened, not one left
        // from login or home.
        shadowOf(suggestions).clearNextStartedActivities();
        suggestions.findViewById(R.id.startParkingButton).performClick();
        Intent startParking = shadowOf(suggestions).getNextStartedActivity();
        assertEquals(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString(), startParking.getAction());

        SuggestionsLogActivity log = Robolectric.buildActivity(SuggestionsLogActivity.class).setup().get();
        idleUntil("the log", () -> text(log, R.id.log).contains("STOP PARKING"));
        // The score is the base plus each checked reason: 10 + 5 + 20 = 35, with the unchecked
        // "parked near here before" adding nothing. The log text is passed as the failure message
        // so a mismatch shows the whole log.
        assertTrue(text(log, R.id.log), text(log, R.id.log).contains("START PARKING\n[*] No parking session running (+ 5)\n"
                + "[*] Parking zone within 500 m (+ 20)\n[ ] Parked near here before \nTotal (inc. base = 10) for \"Start parking here\": 35\n"));

        // Park in the zone until the first five-minute step five minutes from now, paying from the wallet.
        ActivityController<ParkingActivity> parking = Robolectric.buildActivity(ParkingActivity.class, startParking).setup();
        // The button may not exist yet, and is enabled only once the zone's price has come in, so
        // both checks guard the click.
        idleUntil("the zone's price", () -> parking.get().findViewById(R.id.btnParking) != null && parking.get().findViewById(R.id.btnParking).isEnabled());
        parking.get().findViewById(R.id.layout_start_time).performClick();
        // Idling runs the click's posted work so the time dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Calendar until = Calendar.getInstance();
        // Moves the end time 6 to 10 minutes ahead, landing on a multiple of five. At 14:23, 23 %
        // 5 = 3, so 7 is added and the end is 14:30; at 14:25 it adds 10, giving 14:35. Calendar
        // carries any overflow into the next hour or day.
        until.add(Calendar.MINUTE, 10 - until.get(Calendar.MINUTE) % 5);
        ViewGroup pickers = (ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((NumberPicker) pickers.getChildAt(0)).setValue(until.get(Calendar.HOUR_OF_DAY));
        ((NumberPicker) pickers.getChildAt(2)).setValue(until.get(Calendar.MINUTE) / 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Six to ten minutes at 6.0 EUR per hour comes to between €0.60 and €1.00, which is the
        // range this pattern accepts.
        idleUntil("the price of those minutes", () -> text(parking.get(), R.id.parkingCost).matches("€0\\.\\d0|€1\\.00"));
        ((EditText) parking.get().findViewById(R.id.licence_plate)).setText("12-SUG-3");
        parking.get().findViewById(R.id.btnParking).performClick();
        // The payment screen is started through the application, not this activity, so it is
        // looked for on the application shadow below.
        parking.pause().stop();
        // Peeking leaves the intent in place; the next line takes it to build the payment
        // activity.
        idleUntil("the payment screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        MOPaymentActivity payment = Robolectric.buildActivity(MOPaymentActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        idleUntil("the wallet", () -> payment.findViewById(R.id.walletContainerLayout).isEnabled());
        payment.findViewById(R.id.walletContainerLayout).performClick();
        // Confirms the wallet payment in the dialog the wallet click opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the payment", payment::isFinishing);

        SuggestionsHomeActivity running = Robolectric.buildActivity(SuggestionsHomeActivity.class).setup().get();
        // The app asks for the next page of the order history a second after the last one came.
        idleUntilAnswered();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil("the stop card", () -> text(running, R.id.license_plate).equals("12-SUG-3"));
        assertEquals("Damrak", text(running, R.id.parking_address_street));
        shadowOf(running).clearNextStartedActivities();
        running.findViewById(R.id.stopParkingButton).performClick();
        // The stop button hands off to a parking activity, built from its intent so the stop
        // question can appear.
        Robolectric.buildActivity(ParkingActivity.class, shadowOf(running).getNextStartedActivity()).setup();
        idleUntil("the question to stop", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("Do you want to stop parking?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the fixed start of the message is checked, since the exact cost depends on the
        // minutes actually parked.
        idleUntil("the stop message", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Parking stopped. Costs: €0."));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void homeOverlayShowsParkingAndFuelNearby() {
        MyOrderActivity home = loggedInOnDamrak("daan@example.com");
        Fragment homeScreen = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        homeScreen.getView().findViewById(R.id.suggestionsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay is found by the tag it is shown under in the home fragment's child manager.
        HomeOverlayFragment overlay = (HomeOverlayFragment) homeScreen.getChildFragmentManager().findFragmentByTag("dialog");
        // A new fix is sent after the overlay exists, so it gets a location update of its own.
        moveTo(52.3748, 4.8966);
        RecyclerView list = overlay.getDialog().findViewById(R.id.list);
        idleUntil("the parking tariff and the fuel stations", () -> texts(list, R.id.fuel_station_name).size() == 2
                && texts(list, R.id.parkingTariff).contains("€6.00 per hour"));
        assertEquals(List.of("Damrak, 1"), texts(list, R.id.parkingAddress));
        assertEquals(List.of("Zone 363"), texts(list, R.id.parkingZonecode));
        assertEquals(List.of("Tankstation Amstel", "Autotank Zuid"), texts(list, R.id.fuel_station_name));
    }

    private MyOrderActivity loggedInOnDamrak(String email) {
        // Permission is granted before the home screen starts, so location is already allowed when
        // the app first asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server().addUser(email, null, "Test", "Gebruiker");
        MyOrderActivity home = startHome();
        logIn(home, email);
        moveTo(52.3748, 4.8966);
        return home;
    }

    private static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 10 m and a timestamp of now make the fix look precise and current.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow manager delivers this fix to location listeners registered on the
        // application's manager.
        shadowOf(manager).simulateLocation(location);
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view reads as "", which wait conditions treat as not loaded. A view that is
        // not a TextView throws a ClassCastException.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // Rows of another kind lack this id and are skipped, so parking and fuel cards can be
            // read apart from one list, in on-screen order.
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }
}
