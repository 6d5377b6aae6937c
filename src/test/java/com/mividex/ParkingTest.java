/*
 * Robolectric tests that drive the parking features through the app's own screens: login, quoting
 * a street zone by GPS position or map tap, paying from the wallet, extending and stopping a
 * session, garage tickets, the ending-soon alarm and countdown notification, the watch link and
 * the home-screen widget. Users, wallet money, garage entries and orders are set up on the test
 * server through server(), and the tests then wait with idleUntil until the server's answers show
 * on screen. Activity starts are not followed automatically: helpers read the intents the app
 * started and build the target screen by hand, pausing and resuming the screen underneath as the
 * back stack would. started, notificationStart and sentToWatch empty the shared queues of started
 * activities and services as they read them, so the order of calls matters and a drained intent
 * cannot be read again. The JVM default time zone is switched before every test and put back
 * afterwards.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wearable.MessageEvent;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mividex.checkout.MOPaymentActivity;
import com.mividex.collection.view.coverFlow.FancyCoverFlow;
import com.mividex.constansts.Utils;
import com.mividex.core.api.model.LicensePlate;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.User;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.loyaltycard.AddLoyaltyCardActivity;
import com.mividex.parking.ParkingActivity;
import com.mividex.parking.ParkingFragment;
import com.mividex.parking.ParkingSessionFragment;
import com.mividex.parking.extend.ExtendParkingDialog;
import com.mividex.parking.garage.GarageParkingActivity;
import com.mividex.parking.garage.GarageParkingFragment;
import com.mividex.parking.notification.ParkingNotificationActivity;
import com.mividex.parking.service.ParkingNotificationService;
import com.mividex.parking.wearable.ParkingWearService;
import com.mividex.parking.wearable.SenderWearService;
import com.mividex.ui.MyOrderActivity;
import com.mividex.widget.MyOrderWidgetMsgDialogActivity;
import com.mividex.widget.MyOrderWidgets;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import nl.mividex.lib.ui.v2.MONotificationView;
import nl.mividex.lib.ui.v2.login.MOLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ParkingTest extends AppTestBase {

    /**
     * The JVM-wide default zone from before the test, put back in restorePhone so the switch to
     * Dutch time does not carry over into other test classes.
     */
    private TimeZone deviceZone;
    /**
     * The main screen of the current test, set from startHome; paid delivers the app's
     * payment-done intent to it, and the order history and receipt open on it.
     */
    private MyOrderActivity home;

    /** The app reads times on a Dutch phone's clock; banners slide in as the framework animates them. */
    @Before
    public void dutchPhone() {
        ShadowView.setUseRealViewAnimations(true);
        // Saved first, because the default zone is shared by the whole JVM and must be restored
        // after the test.
        deviceZone = TimeZone.getDefault();
        // Calendar.getInstance and the %tR formats below use the default zone, so the expected
        // clock times come out in the zone the app shows.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        // The location service is a process-wide singleton: point it at this run's location manager, as a new process would.
        CoreUtils.getLocationService().getLocationManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void restorePhone() throws InterruptedException {
        // Answers still on their way belong to this run's screens.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of running the main looper and sleeping 10 ms give replies from other
            // threads about half a second to arrive and be handled, while the time zone and
            // animations are still as the test set them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        TimeZone.setDefault(deviceZone);
        ShadowView.setUseRealViewAnimations(false);
    }

    /**
     * A logged-out user's parking tile opens the login screen first; its result is handed back to
     * the parking screen by hand, which then shows the new-parking fragment.
     */
    @Test
    public void openParkingAsksForLoginThenShowsNewParking() {
        server().addUser("k1@example.com", null, "Kees", "Een");
        home = startHome();
        ActivityController<ParkingActivity> screen = openParking();
        MOLoginActivity login = launched(MOLoginActivity.class);
        // The parking screen is put in the background while login is in front, and brought back
        // only after the result is delivered.
        screen.pause().stop();
        enterLoginCode(login, "k1@example.com");
        login.findViewById(R.id.verify).performClick();
        idleUntil("the login", login::isFinishing);
        // receiveResult delivers the login screen's result code with its own intent as the data,
        // in place of the result Android would return.
        shadowOf(screen.get()).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        screen.restart().start().resume();
        idleUntil("the new parking screen", () -> content(screen.get()) instanceof ParkingFragment);
    }

    /**
     * A street zone is quoted first from the simulated GPS fix and then from a map tap that moves
     * to another zone; then an end time and licence plates are set, and a saved plate is edited.
     */
    @Test
    public void parkingPointByPositionAndTapQuotedByZoneWithEndTimeAndPlates() {
        server().addUser("k2@example.com", null, "Kees", "Twee");
        home = startHome();
        logIn(home, "k2@example.com");
        standAt(52.0907, 5.1214);
        ParkingActivity parking = openParking().get();
        // The zone, the address line and a non-empty total all have to appear; the start button is
        // not checked at this point.
        idleUntil("the zone at the position and its price", () -> content(parking) instanceof ParkingFragment
                && text(parking, R.id.txt_parking_gps_address).equals("Zone 5011") && text(parking, R.id.totalParkingCost).length() > 0);
        assertEquals("Domplein, Utrecht", text(parking, R.id.txt_parking_gps_location));
        // A tap at another position must replace both the zone and the address line, and the start
        // button turns on once that zone is quoted.
        tapMap(parking, 52.3752, 4.8960);
        idleUntil("the zone at the tap and its price", () -> text(parking, R.id.txt_parking_gps_address).equals("Zone 363")
                && text(parking, R.id.txt_parking_gps_location).equals("Damrak, Amsterdam") && parking.findViewById(R.id.btnParking).isEnabled());

        // Switches to typing the zone code and enters the same zone the map tap chose.
        parking.findViewById(R.id.zoneCode).performClick();
        ((EditText) parking.findViewById(R.id.et_parking_zone_code)).setText("363");
        Calendar until = chooseEndTime(parking, 120);
        // %tR gives the 24-hour HH:MM of the chosen end, so the start-time label must end in a
        // comma, a space and that time, e.g. ", 14:35".
        assertTrue(text(parking, R.id.txt_startTime).endsWith(String.format(Locale.US, ", %tR", until)));

        ViewGroup plates = parking.findViewById(R.id.fancyCoverFlow);
        EditText plate = plates.findViewById(R.id.licence_plate);
        plate.setText("AB-123-C");
        // Adding a plate sends it to the server; only plates with a server id count in
        // savedPlates, and the cover flow then holds the saved plate plus a fresh empty field, two
        // children.
        parking.findViewById(R.id.addLicencePlate).performClick();
        idleUntil("the saved plate and a new empty one", () -> savedPlates().equals("[AB-123-C]") && plates.getChildCount() == 2);
        ((FancyCoverFlow) plates).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // After selecting position 0 and idling, the first child is the saved plate's field.
        EditText first = plates.getChildAt(0).findViewById(R.id.licence_plate);
        // The user object held before the edit; the wait below needs a different instance, which
        // shows the state was replaced by the server's answer and not just changed in place.
        User before = MyOrderStateChangeManager.getInstance().getState().getUser();
        first.setText("AB-123-D");
        // The done action submits the edited plate.
        first.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil("the edited plate from the server", () -> MyOrderStateChangeManager.getInstance().getState().getUser() != before
                && savedPlates().equals("[AB-123-D]"));
    }

    /**
     * Two refusals: a tap outside every zone turns starting off, and a user without wallet money
     * is stopped on the payment screen with no session started.
     */
    @Test
    public void noParkingOutsideZonesAndNoSessionWithoutBalance() {
        server().addUser("k9@example.com", null, "Kees", "Negen");
        home = startHome();
        logIn(home, "k9@example.com");
        standAt(52.3752, 4.8960);
        ActivityController<ParkingActivity> screen = openParking();
        ParkingActivity parking = screen.get();
        idleUntil("the zone's price", () -> content(parking) instanceof ParkingFragment && parking.findViewById(R.id.btnParking).isEnabled());
        // This position lies in no zone, so the refusal message appears and the start button turns
        // off.
        tapMap(parking, 52.25, 4.60);
        idleUntil("the refusal", () -> text(parking, R.id.gps_parking_location_message).equals("Parking with the app is not possible at this location"));
        assertFalse(parking.findViewById(R.id.btnParking).isEnabled());

        // Tapping back in the zone turns the button on again before an end time and plate are
        // chosen.
        tapMap(parking, 52.3752, 4.8960);
        idleUntil("the zone's price", () -> parking.findViewById(R.id.btnParking).isEnabled());
        chooseEndTime(parking, 60);
        ((EditText) ((ViewGroup) parking.findViewById(R.id.fancyCoverFlow)).findViewById(R.id.licence_plate)).setText("00-AAA-0");
        parking.findViewById(R.id.btnParking).performClick();
        // The parking screen is stopped while the payment screen is in front.
        screen.pause().stop();
        // This user got no wallet deposit, unlike the users made by startedParking.
        MOPaymentActivity payment = payFromWallet();
        // The payment screen must stay open on its first fragment: the refusal notification shows,
        // the back stack is empty and that fragment is resumed.
        idleUntil("the refusal on the payment screen", () -> MONotificationView.getLastNotificationShown() != null
                && "The wallet balance is too low".equals(MONotificationView.getLastNotificationShown().getMessage())
                && payment.getSupportFragmentManager().getBackStackEntryCount() == 0
                && payment.getSupportFragmentManager().findFragmentById(R.id.fragment).isResumed());
        assertFalse(payment.isFinishing());
        // Back on the parking screen the new-parking fragment is still shown, not a session.
        screen.restart().start().resume();
        idleUntil("no session", () -> content(parking) instanceof ParkingFragment);
    }

    /**
     * startedParking leaves the session fragment on screen; its plate, zone line and countdown are
     * checked.
     */
    @Test
    public void startAndPayStreetParking() {
        ActivityController<ParkingActivity> screen = startedParking("k3@example.com", "12-ABC-3");
        ParkingActivity parking = screen.get();
        assertEquals("12-ABC-3", text(parking, R.id.et_parking_licence));
        // The zone line is compared exactly, its leading space included.
        assertEquals(" Amsterdam, Zone 363", text(parking, R.id.txt_parking_gps_address));
        // pickTime puts the end 60 to 65 minutes ahead, less the time the test has spent, so the
        // countdown reads from 00:50 to 01:09, e.g. 01:03:41.
        assertTrue(text(parking, R.id.txt_timer_counter).matches("00:5\\d:\\d\\d|01:0\\d:\\d\\d"));
    }

    /**
     * Extends a running session by paying again, stops it, then finds it in the order history
     * filtered by its plate and opens its receipt.
     */
    @Test
    public void extendAndStopActiveSession() {
        ActivityController<ParkingActivity> screen = startedParking("k4@example.com", "34-DEF-5");
        ParkingActivity parking = screen.get();
        parking.findViewById(R.id.btn_extend_parking).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The extend dialog is the fragment tagged "dialog" on the parking screen.
        ExtendParkingDialog extend = (ExtendParkingDialog) parking.getSupportFragmentManager().findFragmentByTag("dialog");
        // Opens the time picker that pickTime then fills, two hours ahead this time.
        extend.getDialog().findViewById(R.id.time_selection).performClick();
        String until = String.format(Locale.US, "%tR", pickTime(120));
        TextView total = extend.getDialog().findViewById(R.id.totalParkingCost);
        // The extension is quoted before it can be confirmed; a total starting with the euro sign
        // marks the answer.
        idleUntil("the extension price", () -> total.getText().toString().startsWith("€"));
        extend.getDialog().findViewById(R.id.btn_extend_parking).performClick();
        // Confirming opens the payment screen again, paid the same way as the start.
        pay(screen);
        idleUntil("the new end time", () -> text(parking, R.id.txt_endTime).endsWith(until));
        parking.findViewById(R.id.btn_stop_parking).performClick();
        // Confirms the question whether to stop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The minutes used and the two transaction fees: well under a euro.
        idleUntil("the stop message", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().matches("Parking stopped\\. Costs: €0\\.\\d\\d"));

        // The session, its extension and its stop are one order in the history, kept by its plate's filter.
        String costs = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().substring("Parking stopped. Costs: ".length());
        // A second order for the same user under another plate; the plate filter must then hide
        // it, leaving only the parking order.
        server().addOrder(server().getUser("k4@example.com").path("id").asText(), System.currentTimeMillis(), "SUBMITTED", "99-ZZ-11", "1002");
        ListView list = openTransactions(home);
        // Unfiltered, the list holds the parking order and the added one.
        idleUntil("both orders", () -> orderIds(list).size() == 2);
        home.findViewById(R.id.btn_licenseplate).performClick();
        pick("34-DEF-5");
        idleUntil("the parking alone", () -> orderIds(list).size() == 1);
        // The list's last row is taken as the parking order; its price must equal the amount from
        // the stop message.
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals(List.of("Zone 363", costs), List.of(text(row, R.id.title), text(row, R.id.price)));
        assertTrue(text(row, R.id.description).matches("Zone 363, Parkeren \\d\\d:\\d\\d-\\d\\d:\\d\\d, Transactiekosten"));
        row.performClick();
        // Opening a row replaces the main screen's content with the receipt, detected by its info
        // rows.
        idleUntil("the receipt", () -> home.findViewById(R.id.order_basic_info) != null);
        View receipt = home.findViewById(R.id.content_frame);
        assertTrue(text(receipt, R.id.merchant_address).matches("From \\d\\d:\\d\\d to \\d\\d:\\d\\d"));
        ViewGroup rows = receipt.findViewById(R.id.order_basic_info);
        // The plate is read from the second-to-last of the receipt's info rows.
        assertEquals("34-DEF-5", text(rows.getChildAt(rows.getChildCount() - 2), R.id.payment_detail));
    }

    /**
     * A garage ticket entered 90 minutes earlier is scanned for a user with wallet money and paid
     * from the wallet at the price the server quotes.
     */
    @Test
    public void scanGarageTicketAndPay() {
        server().addUser("k5@example.com", null, "Kees", "Vijf");
        server().depositToWallet("k5@example.com", 5000);
        // 90 × 60000 ms puts the entry 90 minutes back, which the screen shows as "1 h 30 min".
        String ticket = server().enterGarage("990698074", System.currentTimeMillis() - 90 * 60000);
        GarageParkingActivity garage = openGarageScanner("k5@example.com").get();
        ((GarageParkingFragment) content(garage)).handleResult(new Result(ticket, null, null, BarcodeFormat.CODE_128));
        idleUntil("the ticket", () -> text(garage, R.id.parkingCost).length() > 0);
        assertEquals("Museumplein 1, Amsterdam", text(garage, R.id.address_line_1));
        assertEquals("1 h 30 min", text(garage, R.id.parkingTime));
        assertEquals("€7.00", text(garage, R.id.parkingCost));
        garage.findViewById(R.id.btn_stop_parking_and_pay).performClick();
        MOPaymentActivity payment = payFromWallet();
        // The payment screen asks for the same amount as the ticket.
        assertEquals("€7.00", text(payment, R.id.txtpayableAmount));
        paid(payment);
    }

    /**
     * A ticket lookup still running when the screen pauses must leave the camera released once its
     * refusal arrives.
     */
    @Test
    public void garageTicketRefusedWhileTheScreenIsPausedLeavesTheCameraFree() throws InterruptedException {
        server().addUser("k11@example.com", null, "Kees", "Elf");
        ActivityController<GarageParkingActivity> garage = openGarageScanner("k11@example.com");
        ZXingScannerView scanner = garage.get().findViewById(R.id.cameraView);
        // The scanner's private camera field is read by reflection: non-null means the camera is
        // open.
        idleUntil("the camera", () -> ReflectionHelpers.getField(scanner, "mCameraWrapper") != null);
        ((GarageParkingFragment) content(garage.get())).handleResult(new Result("000000000000", null, null, BarcodeFormat.CODE_128));
        // Pausing before the answer arrives is the case under test.
        garage.pause();
        idleUntilAnswered();
        // Extra rounds of idling after the answer let any late camera work run before the check.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A null field means the camera was let go.
        assertNull(ReflectionHelpers.getField(scanner, "mCameraWrapper"));
    }

    /**
     * The ending-soon alarm is set five minutes before the end, the countdown notification offers
     * stop and extend, and firing the alarm leads through a question to the extend dialog.
     */
    @Test
    public void countdownNotificationAndEndingSoonAlarm() throws PendingIntent.CanceledException {
        ActivityController<ParkingActivity> screen = startedParking("k6@example.com", "56-GHJ-7");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        idleUntil("the ending-soon alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm's trigger time plus five minutes must format to the HH:MM the end-time label
        // ends with, e.g. an alarm at 14:30 for an end at 14:35.
        assertTrue(text(screen.get(), R.id.txt_endTime).endsWith(String.format(Locale.US, ", %tR", alarm.getTriggerAtMs() + 5 * 60000)));

        // The notification service is built from the intent the app used to start it, since
        // Robolectric records service starts without running them.
        ServiceController<ParkingNotificationService> service = Robolectric.buildService(ParkingNotificationService.class,
                notificationStart()).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil("the countdown notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification countdown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Stop parking", countdown.actions[0].title.toString());
        assertEquals("Extend parking", countdown.actions[1].title.toString());
        service.destroy();

        // Sending the alarm's PendingIntent does what the system would do at its trigger time.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        launched(ParkingNotificationActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your parking session is about to end", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive answer opens the parking screen, which must show the extend dialog.
        ParkingActivity parking = launched(ParkingActivity.class);
        idleUntil("the extend dialog", () -> parking.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ExtendParkingDialog);
    }

    /**
     * A stop message from the watch ends the running session: the countdown notification service
     * is stopped and the parking screen returns to new parking.
     */
    @Test
    public void watchStopsRunningParking() throws Exception {
        ActivityController<ParkingActivity> screen = startedParking("k7@example.com", "78-KLM-9");
        // The running session as the app hands it to its countdown notification, and would send the watch.
        byte[] session = Utils.serialize(notificationStart().getSerializableExtra("parkingSerializeObj"));
        // Empties the queue of stopped services so the wait below sees only a stop that follows
        // the watch message.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            // services the app stopped before the watch asked
        }
        // Play services binds the listener the app declares for the watch's messages.
        Intent bind = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the bind action through the package manager shows which service the manifest
        // declares for it.
        ResolveInfo listener = RuntimeEnvironment.getApplication().getPackageManager().resolveService(bind, 0);
        assertEquals(ParkingWearService.class.getName(), listener.serviceInfo.name);
        ParkingWearService wear = Robolectric.buildService(ParkingWearService.class, bind).create().get();
        // The message carries the stop path and the serialized session as its data.
        wear.onMessageReceived(new MessageEvent() {
            public String getPath() {
                return "/parking_status/stop";
            }

            public byte[] getData() {
                return session;
            }
        });
        screen.pause();
        // With the screen paused, the wait looks for a service stop recorded after the message.
        idleUntil("the countdown notification to be stopped", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
        screen.resume();
        idleUntil("the new parking screen", () -> content(screen.get()) instanceof ParkingFragment);
    }

    /**
     * The watch sender service must be started with one action each for the session start, the
     * ending-soon alarm and the stop.
     */
    @Test
    public void startEndingSoonAndStopArePushedToTheWatch() throws PendingIntent.CanceledException {
        ActivityController<ParkingActivity> screen = startedParking("k10@example.com", "13-WAT-4");
        idleUntil("the start pushed to the watch", () -> sentToWatch("com.mividex.action.PARKING_STARTED"));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm right away triggers the ending-soon push without waiting for the end
        // time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sentToWatch("com.mividex.action.NOTIFY"));
        screen.get().findViewById(R.id.btn_stop_parking).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the stop pushed to the watch", () -> sentToWatch("com.mividex.action.PARKING_STOPPED"));
    }

    /**
     * Drives the home-screen widget through taps on its views: the loyalty tab, then the parking
     * tab's running session, an extension by one hour paid from the wallet, a stop and a new
     * session.
     */
    @Test
    @Config(shadows = WidgetHost.class)
    public void homeScreenWidgetLoyaltyAndParkingTabs() {
        ActivityController<ParkingActivity> screen = startedParking("k8@example.com", "90-NPR-1");
        standAt(52.3752, 4.8960);
        screen.pause().stop();
        // The main screen is paused through instrumentation, since the test holds it as an
        // activity and not as a controller.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // createWidget binds a widget of the app's provider with that layout, and getViewFor gives
        // the view built from its current remote views, which WidgetHost keeps up to date.
        View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(MyOrderWidgets.class, R.layout.app_myorder_widget));

        tap(widget, R.id.loyaltyCardSelection);
        idleUntil("the loyalty tab", () -> shown(widget, R.id.ly_add_card));
        tap(widget, R.id.add_card);
        // started asserts that the add-card screen was asked for.
        started(AddLoyaltyCardActivity.class);

        tap(widget, R.id.parkingSelection);
        idleUntil("the running session", () -> text(widget, R.id.txtParkingLicenceplate).equals("90-NPR-1"));
        assertEquals("Damrak, Amsterdam", text(widget, R.id.txtParkingAddress));
        assertEquals("363", text(widget, R.id.txtParkingZoneCode));
        tap(widget, R.id.btnParkingExtend);
        // The first quote may be a price or an error message; either ends the wait, and its text
        // is kept to tell the next quote apart.
        idleUntil("the extend page's first quote", () -> text(widget, R.id.btnStartParking).equals("Extend parking")
                && (text(widget, R.id.txtGpsParkingPrice).startsWith("Amount to pay") || !text(widget, R.id.error_msg).isEmpty()));
        String firstQuote = text(widget, R.id.txtGpsParkingPrice);
        tap(widget, R.id.timePlusHr);
        // Advances the main looper's clock by two seconds so work the widget posted with a delay
        // runs before the wait for the new price.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil("the price an hour later", () -> text(widget, R.id.txtGpsParkingPrice).startsWith("Amount to pay - €")
                && !text(widget, R.id.txtGpsParkingPrice).equals(firstQuote));
        // The amount alone, e.g. "€6.00", to compare with the payment page's payable amount.
        String price = text(widget, R.id.txtGpsParkingPrice).substring("Amount to pay - ".length());
        tap(widget, R.id.btnStartParking);
        idleUntil("the payment page", () -> shown(widget, R.id.paymentScreen));
        assertTrue(text(widget, R.id.wallet_amount).matches("€\\d+\\.\\d\\d"));
        assertEquals(price, text(widget, R.id.txtpayableAmount));
        tap(widget, R.id.btnPaymentWithMinitix);
        idleUntil("the extended session", () -> shown(widget, R.id.parkingActiveSessionLayout)
                && text(widget, R.id.parkingTimeLeft).matches("01:5.*|02:0.*"));

        tap(widget, R.id.btnParkingStop);
        // The stop's result comes as an activity start; only its presence is checked here, and
        // started takes it next.
        idleUntil("the stop message", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The message screen is built from that intent; its dialog carries the costs.
        ActivityController<MyOrderWidgetMsgDialogActivity> message = Robolectric.buildActivity(MyOrderWidgetMsgDialogActivity.class,
                started(MyOrderWidgetMsgDialogActivity.class)).setup();
        AlertDialog stopped = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(stopped).getMessage().toString().startsWith("Parking stopped. Costs: €"));
        stopped.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Closing the message leaves the widget on a new quote for the same plate.
        message.pause().stop().destroy();
        idleUntil("a new session quote", () -> text(widget, R.id.txtGpsParkingPrice).startsWith("Amount to pay - €")
                && text(widget, R.id.txtLicencePlate).equals("90-NPR-1"));
        tap(widget, R.id.btnStartParking);
        idleUntil("the payment page", () -> shown(widget, R.id.paymentScreen));
        tap(widget, R.id.btnPaymentWithMinitix);
        // A new session from the widget's default quote has about an hour left.
        idleUntil("the new session", () -> shown(widget, R.id.parkingActiveSessionLayout)
                && text(widget, R.id.parkingTimeLeft).matches("00:5.*|01:0.*"));
    }

    /** Whether the widget shows the view: it and the views around it are visible. */
    private static boolean shown(View widget, int id) {
        // Walks from the view up through its parents to the widget; the widget itself is not
        // checked.
        for (View view = widget.findViewById(id); view != widget; view = (View) view.getParent()) {
            // A missing view, or a parent chain that ends before reaching the widget, counts as
            // not shown, as does any view on the way that is not VISIBLE.
            if (view == null || view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clicks a widget view and runs the main looper so the intents and updates from the click are
     * handled before the next step.
     */
    private void tap(View widget, int id) {
        widget.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen's widget host: shows the views the app sends for its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Passes an update aimed at the provider on to every widget id of that provider, so the
         * widget made in the test gets the new views.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** Logs in standing in zone 363 and parks there for an hour with the plate, paying from the wallet. */
    private ActivityController<ParkingActivity> startedParking(String email, String plate) {
        server().addUser(email, null, "Kees", "Parkeer");
        // Wallet money, so payFromWallet goes through here.
        server().depositToWallet(email, 5000);
        home = startHome();
        logIn(home, email);
        standAt(52.3752, 4.8960);
        ActivityController<ParkingActivity> screen = openParking();
        ParkingActivity parking = screen.get();
        // The zone is quoted from the standing position before an end time can be chosen.
        idleUntil("the zone's price", () -> content(parking) instanceof ParkingFragment && parking.findViewById(R.id.btnParking).isEnabled());
        chooseEndTime(parking, 60);
        ViewGroup plates = parking.findViewById(R.id.fancyCoverFlow);
        // The plate field exists only once the cover flow is filled.
        idleUntil("the plate field", () -> plates.findViewById(R.id.licence_plate) != null);
        ((EditText) plates.findViewById(R.id.licence_plate)).setText(plate);
        parking.findViewById(R.id.btnParking).performClick();
        pay(screen);
        idleUntil("the session screen", () -> content(parking) instanceof ParkingSessionFragment);
        return screen;
    }

    /** Pays the order on the payment screen from the wallet and comes back to the parking screen. */
    private void pay(ActivityController<ParkingActivity> screen) {
        // The parking screen goes to the background while the payment screen runs.
        screen.pause().stop();
        paid(payFromWallet());
        // After payment the app starts the parking screen again; that intent is delivered to the
        // existing screen as a new intent and the screen is brought back.
        screen.newIntent(started(ParkingActivity.class)).restart().start().resume();
    }

    /** On the payment screen the app opened, pays from the wallet and confirms. */
    private MOPaymentActivity payFromWallet() {
        // Idling first lets the app's start of the payment screen be recorded before launched
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        MOPaymentActivity payment = launched(MOPaymentActivity.class);
        View wallet = payment.findViewById(R.id.walletContainerLayout);
        // The wallet option turns on only once the wallet has loaded.
        idleUntil("the wallet", wallet::isEnabled);
        wallet.performClick();
        // Confirms the question whether to pay from the wallet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return payment;
    }

    /** Waits for the payment to go through; the main screen gets the payment-done intent. */
    private void paid(MOPaymentActivity payment) {
        // The payment screen finishes once the payment has gone through.
        idleUntil("the payment", payment::isFinishing);
        // The app's start of the main screen goes to the existing home activity as a new intent
        // instead of building a second one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, started(MyOrderActivity.class));
    }

    /** Picks an end time the given minutes (and up to five more) from now and waits for its price: a tenth of a euro a minute in zone 363. */
    private Calendar chooseEndTime(ParkingActivity parking, int minutes) {
        // Opens the end-time picker that pickTime fills.
        parking.findViewById(R.id.layout_start_time).performClick();
        // Now, in whole minutes since the epoch.
        long start = System.currentTimeMillis() / 60000;
        Calendar until = pickTime(minutes);
        // Minutes paid for: now 10:07:30 and an end at 11:10 give 63 minutes.
        long parked = until.getTimeInMillis() / 60000 - start;
        // For that example €6.30 or €6.20 is accepted, one minute fewer being allowed too; the
        // price must also have turned the start button on.
        idleUntil("the price of the minutes until the end time", () -> parking.findViewById(R.id.btnParking).isEnabled()
                && (text(parking, R.id.parkingCost).equals(String.format(Locale.US, "€%.2f", parked * 0.1))
                || text(parking, R.id.parkingCost).equals(String.format(Locale.US, "€%.2f", (parked - 1) * 0.1))));
        return until;
    }

    /** Sets the open time picker to the first five-minute step the given minutes from now and confirms it. */
    private Calendar pickTime(int minutes) {
        // Runs the looper so the picker dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Calendar time = Calendar.getInstance();
        // Adds the minutes and moves on to the next multiple of five: at 10:07 with 60 minutes it
        // adds 63 for 11:10, and at 10:05 it adds 65, so the result is never the exact minute.
        time.add(Calendar.MINUTE, minutes + 5 - time.get(Calendar.MINUTE) % 5);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // The picker's custom view holds a row of number pickers; child 0 takes the hour and child
        // 2 the minute as an index of five-minute steps, e.g. 10 for :50.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        ((NumberPicker) pickers.getChildAt(0)).setValue(time.get(Calendar.HOUR_OF_DAY));
        ((NumberPicker) pickers.getChildAt(2)).setValue(time.get(Calendar.MINUTE) / 5);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return time;
    }

    private void standAt(double latitude, double longitude) {
        // Location permission is granted before each fix so the app may read it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The fix goes to the shadow location manager, which the location service was pointed at
        // in dutchPhone.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Taps the parking screen's map at a position. */
    private void tapMap(ParkingActivity parking, double latitude, double longitude) {
        MapView map = parking.findViewById(R.id.map);
        // The map's own projection turns the position into screen pixels, so the tap lands where
        // the map currently draws it.
        Point point = map.getMap().getProjection().toScreenLocation(new LatLng(latitude, longitude));
        // A down and an up at the same point and time make a tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point.x, point.y, 0));
        }
    }

    /** Taps the parking tile on the home screen. */
    private ActivityController<ParkingActivity> openParking() {
        ViewGroup grid = home.findViewById(R.id.merchantTypeGridView);
        // Tiles appear only after the merchant types have loaded.
        idleUntil("merchant type tiles", () -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            // Each tile's tag is its merchant type; the one of type "parking" is clicked.
            if ("parking".equals(((MerchantType) tile.getTag()).getType())) {
                tile.performClick();
            }
        }
        // The click only asks Android to start the parking screen; the screen is built here from
        // that intent.
        return Robolectric.buildActivity(ParkingActivity.class, started(ParkingActivity.class)).setup();
    }

    /** Logs the user in and opens the garage ticket scanner from the new parking screen, the camera allowed. */
    private ActivityController<GarageParkingActivity> openGarageScanner(String email) {
        home = startHome();
        logIn(home, email);
        // Camera permission lets the scanner open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ParkingActivity> screen = openParking();
        idleUntil("the new parking screen", () -> content(screen.get()) instanceof ParkingFragment);
        screen.get().findViewById(R.id.garage_parking).performClick();
        return Robolectric.buildActivity(GarageParkingActivity.class, started(GarageParkingActivity.class)).setup();
    }

    /** Starts the activity the app asked for last, as Android would. */
    private static <T extends Activity> T launched(Class<T> type) {
        // setup runs create, start, post-create, resume and visible, so the screen is on display
        // when returned.
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** The last of the intents the app started since the previous call that Android resolves to the class. */
    private static Intent started(Class<? extends Activity> type) {
        Intent found = null;
        // Drains every recorded activity start; intents for other classes are dropped, so a later
        // call cannot see them.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
            // A match is by the class Android resolves the intent to, so implicit intents count
            // too.
            if (target != null && target.activityInfo.name.equals(type.getName())) {
                found = next;
            }
        }
        assertNotNull(type.getSimpleName() + " not started", found);
        return found;
    }

    /** The app's last start of its countdown notification service. */
    private static Intent notificationStart() {
        Intent found = null;
        // Like started, this empties the queue of started services, the same queue sentToWatch
        // reads.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Only intents with an explicit component naming the notification service match.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ParkingNotificationService.class.getName())) {
                found = next;
            }
        }
        assertNotNull("no countdown notification started", found);
        return found;
    }

    /**
     * Actions of every sender start seen so far; kept because reading the queue empties it, and a
     * push must still count on later calls.
     */
    private final List<String> watchPushes = new ArrayList<>();

    /** Whether the app has handed its watch link the push: the action it started the sender with. */
    private boolean sentToWatch(String action) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(SenderWearService.class.getName())) {
                watchPushes.add(next.getAction());
            }
        }
        return watchPushes.contains(action);
    }

    /** The user's licence plates as the app last had them from the server (the screen adds an empty one to fill in). */
    private static String savedPlates() {
        List<String> plates = new ArrayList<>();
        for (LicensePlate plate : MyOrderStateChangeManager.getInstance().getState().getUser().getLicensePlates()) {
            // Plates without a server id are skipped, such as the empty entry the screen adds.
            if (plate.getId() != null) {
                plates.add(plate.getLicensePlate());
            }
        }
        // List.toString gives the form the tests compare, e.g. "[AB-123-C]".
        return plates.toString();
    }

    private static Fragment content(FragmentActivity activity) {
        // The fragment in the content frame tells which parking page is showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(Activity activity, int id) {
        // Searches the activity's window; views in dialogs live in other windows.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A view not there yet reads as an empty string, so polled conditions stay false instead
        // of failing.
        return text == null ? "" : text.getText().toString();
    }
}
