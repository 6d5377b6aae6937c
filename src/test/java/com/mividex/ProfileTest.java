/*
 * Robolectric tests drive the app's profile and account screens end to end against the test server
 * that the base class provides. Each test adds a user there, starts the home activity and logs in,
 * then clicks through one area: profile settings, the address, the wallet-limit upgrade, licence
 * plates, the PIN lock, fingerprint unlock or notification settings. Each test checks both the
 * views and the user record the server now holds. The helpers chain: loggedIn prepares the
 * session, openProfileSettings reaches the profile fragment, and setPin goes through the security
 * screen and enters the code twice. backgroundFor then makes the app leave and return, so the lock
 * can appear. Timed rules are reached by moving Robolectric's system clock rather than by waiting.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mividex.app.MyOrderApplication;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.profile.LicensePlatesFragment;
import com.mividex.profile.ProfileSettingFragment;
import com.mividex.profile.settings.LoginPinCheckActivity;
import com.mividex.profile.settings.SecurityActivity;
import com.mividex.profile.settings.SetPinCodeActivity;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.register.MOARegisterActivity;
import com.mividex.ui.settings.SettingsFragment;
import com.plotprojects.retail.android.Plot;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.ui.v2.profile.MOProfileActivity;
import nl.mividex.lib.ui.v2.register.MORegisterVerificationActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletCombinedProfileActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletLimitActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

/** The lock's clock (System.currentTimeMillis in the app and the PIN screens) follows Robolectric's. */
@Config(instrumentedPackages = {"com.mividex.app.", "com.mividex.profile.settings."})
public class ProfileTest extends AppTestBase {

    // The header of profile settings shows first and last name joined by one space, and the
    // my-data screen opens with the stored last name already filled in.
    @Test
    public void profileSettingsShowTheUser() {
        MyOrderActivity home = loggedIn("piet@example.com", "Piet", "Bakker");
        openProfileSettings(home);
        TextView name = home.findViewById(R.id.name);
        // The name arrives after the fragment is shown, so the test waits for non-empty text
        // before comparing it.
        idleUntil("the name", () -> name.getText().length() > 0);
        assertEquals("Piet Bakker", name.getText().toString());
        home.findViewById(R.id.mydata).performClick();
        MOProfileActivity myData = nextStarted(home, MOProfileActivity.class);
        // The field may not be inflated yet when the activity starts, so the condition checks for
        // null before it reads the text.
        idleUntil("my data", () -> myData.findViewById(R.id.lastNameEditText) != null
                && ((TextView) myData.findViewById(R.id.lastNameEditText)).getText().toString().equals("Bakker"));
    }

    // Only postcode and house number are typed; street and city must come from the server's
    // postcode lookup, and the server keeps the postcode with a space ("1012JS" is stored as "1012
    // JS").
    @Test
    public void addressFromPostcodeLookup() {
        MyOrderActivity home = loggedIn("kees@example.com", "Kees", "Visser");
        openProfileSettings(home).getView().findViewById(R.id.my_addresses).performClick();
        MOProfileActivity profile = nextStarted(home, MOProfileActivity.class);
        idleUntil("the address page", () -> profile.findViewById(R.id.txtPostalCode) != null);
        ((EditText) profile.findViewById(R.id.txtPostalCode)).setText("1012JS");
        ((EditText) profile.findViewById(R.id.txtHouseNumber)).setText("5");
        profile.findViewById(R.id.btnSave).performClick();
        // Saving finishes the profile activity, so isFinishing marks the moment the save is done
        // and the fields can be read.
        idleUntil("the address to be saved", profile::isFinishing);
        assertEquals("Dam", ((EditText) profile.findViewById(R.id.txtStreet)).getText().toString());
        assertEquals("Amsterdam", ((EditText) profile.findViewById(R.id.txtCity)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("1012 JS", server().getUser("kees@example.com").path("addresses").path(0).path("postCode").asText());
    }

    @Test
    public void completeProfileForAHigherLimit() {
        loggedIn("eva@example.com", "Eva", "Smit");
        MOWalletLimitActivity limits = Robolectric.buildActivity(MOWalletLimitActivity.class).setup().get();
        // The upgrade button gets its label only after the limits are loaded; clicking it earlier
        // would not yet start the profile screen.
        idleUntil("the upgrades", () -> ((TextView) limits.findViewById(R.id.firstUpgradeButton)).getText().length() > 0);
        limits.findViewById(R.id.firstUpgradeButton).performClick();
        MOWalletCombinedProfileActivity profile = nextStarted(limits, MOWalletCombinedProfileActivity.class);
        // The save button becomes enabled once the profile has loaded, which is the point at which
        // typed values are not overwritten.
        idleUntil("the profile", () -> profile.findViewById(R.id.saveButton).isEnabled());
        ((EditText) profile.findViewById(R.id.streetEditText)).setText("Oudegracht");
        ((EditText) profile.findViewById(R.id.houseNumberEditText)).setText("150");
        ((EditText) profile.findViewById(R.id.postcodeEditText)).setText("3511 LX");
        ((EditText) profile.findViewById(R.id.cityEditText)).setText("Utrecht");
        profile.findViewById(R.id.dateOfBirthButton).performClick();
        // The click only posts the dialog; idling the main looper makes it exist before
        // getLatestDialog reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May and the button then reads
        // "17-5-1990".
        picker.updateDate(1990, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("17-5-1990", ((TextView) profile.findViewById(R.id.dateOfBirthButton)).getText().toString());
        profile.findViewById(R.id.saveButton).performClick();
        idleUntil("the profile to be saved", () -> {
            // Each check of the condition also moves Robolectric's clock 100 ms forward, so
            // delayed work on the save path keeps progressing while the test waits.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return profile.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // The server keeps the birth date in the same day-month-year form the button shows.
        assertEquals("17-5-1990", server().getUser("eva@example.com").path("dateOfBirth").asText());
        assertEquals("Utrecht", server().getUser("eva@example.com").path("addresses").path(0).path("city").asText());
    }

    // A plate saved on the device before login must reach the server after login; the list then
    // lets the user add, delete and edit plates, and each change ends up on the server.
    @Test
    public void licencePlatesKeptBeforeLoginAreUploadedAndEdited() {
        // commit writes synchronously, so the plate is in the preferences before the login below
        // can read them.
        MOSettingManager.getInstance(RuntimeEnvironment.getApplication()).getAppDataPreference().edit()
                .putStringSet("parkingLicencePlateList", Collections.singleton("AB-12-CD")).commit();
        MyOrderActivity home = loggedIn("joop@example.com", "Joop", "Mulder");
        // The upload is done when the state's user exists and holds at least one plate; the user
        // may be null just after login.
        idleUntil("the upload", () -> MyOrderStateChangeManager.getInstance().getState().getUser() != null
                && !MyOrderStateChangeManager.getInstance().getState().getUser().getLicensePlates().isEmpty());
        openProfileSettings(home).getView().findViewById(R.id.licence_plate).performClick();
        idleUntil("the plates", () -> content(home) instanceof LicensePlatesFragment);
        ViewGroup plates = home.findViewById(R.id.plates);
        idleUntil("the uploaded plate", () -> plates.getChildCount() == 1);
        assertEquals("AB-12-CD", plate(plates, 0).getText().toString());

        // The add button appends an empty row after the uploaded one, at index 1.
        home.findViewById(R.id.imgAddBadges).performClick();
        plate(plates, 1).setText("xy-99-zz");
        plate(plates, 1).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A plate typed in lower case ("xy-99-zz") is stored and shown upper case ("XY-99-ZZ")
        // once Done is pressed.
        idleUntil("the added plate", () -> plates.getChildCount() == 2 && plate(plates, 1).getText().toString().equals("XY-99-ZZ"));
        plates.getChildAt(0).findViewById(R.id.deleteLicence).performClick();
        // After the first row is deleted, the remaining plate moves to index 0.
        idleUntil("the deleted plate", () -> plates.getChildCount() == 1 && plate(plates, 0).getText().toString().equals("XY-99-ZZ"));
        plate(plates, 0).setText("XY-99-ZY");
        plate(plates, 0).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Editing only the last letter and pressing Done must replace the plate on the server, not
        // add one; the size check below confirms that.
        idleUntil("the edited plate", () -> server().getUser("joop@example.com").path("licensePlates").path(0).path("licensePlate").asText().equals("XY-99-ZY"));
        assertEquals(1, server().getUser("joop@example.com").path("licensePlates").size());
    }

    // Being away for 31 seconds, just past the thirty in the test name, brings up the PIN lock
    // with the user's full name; the right PIN closes it with RESULT_OK, and logging out from
    // security ends the login.
    @Test
    public void pinLocksTheAppAfterThirtySecondsInTheBackground() {
        MyOrderActivity home = loggedIn("lies@example.com", "Lies", "Vos");
        SecurityActivity security = setPin(home, "24680");
        LoginPinCheckActivity lock = backgroundFor(home, 31);
        assertEquals("Lies Vos", ((TextView) lock.findViewById(R.id.title)).getText().toString());
        enterPin(lock, "24680");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        security.findViewById(R.id.logout).performClick();
        // Logout asks for confirmation first; only the positive button of the alert logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the logout", security::isFinishing);
        assertFalse(MyOrder.getInstance().isValidLogin());
    }

    // Three wrong PINs block the check: at 14 minutes the right PIN still does not close it, and
    // at 16 minutes it does.
    @Test
    public void threeWrongPinsBlockForFifteenMinutes() {
        MyOrderActivity home = loggedIn("bram@example.com", "Bram", "Kok");
        SecurityActivity security = setPin(home, "13579");
        security.findViewById(R.id.pincode).performClick();
        LoginPinCheckActivity check = nextStarted(security, LoginPinCheckActivity.class);
        for (int i = 0; i < 3; i++) {
            // The same wrong code three times in a row reaches the block.
            enterPin(check, "11111");
        }
        // The condition waits until the latest dialog has been dismissed before the clock moves.
        idleUntil("the code request", () -> !ShadowDialog.getLatestDialog().isShowing());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(14));
        enterPin(check, "13579");
        idleUntil("the code request", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Fourteen minutes is still inside the block, so the correct PIN must leave the check
        // open.
        assertFalse(check.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        enterPin(check, "13579");
        assertTrue(check.isFinishing());
        // The check's result code is handed to the security screen by hand; pausing and resuming
        // it then lets it read the state again before the checkbox is read.
        shadowOf(security).callOnActivityResult(1234, shadowOf(check).getResultCode(), null);
        resume(security);
        assertFalse(((CheckBox) security.findViewById(R.id.pin_code_checkbox)).isChecked());
    }

    // A forgotten PIN sends a mailed link; opening that link verifies the user, who declines the
    // notifications prompt and sets a new PIN, which the earlier lock then accepts.
    @Test
    public void forgottenPinIsSetAnewAfterTheMailedCode() {
        MyOrderActivity home = loggedIn("noor@example.com", "Noor", "Jansen");
        setPin(home, "24680");
        LoginPinCheckActivity lock = backgroundFor(home, 31);
        lock.findViewById(R.id.forgotPin).performClick();
        idleUntil("the code screen", () -> shadowOf(lock).peekNextStartedActivity() != null);
        assertEquals(MORegisterVerificationActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        // The server records the link it sent to this address; viewing it as an ACTION_VIEW intent
        // stands for the user tapping it in the mail.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server().getSentLink("noor@example.com")));
        MOARegisterActivity verified = Robolectric.buildActivity(MOARegisterActivity.class, link).setup().get();
        idleUntil("the notifications prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && verified.getString(R.string.plotinfo).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The prompt must be answered before verification finishes; the negative button declines
        // notifications.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil("the verification", verified::isFinishing);
        SetPinCodeActivity setPin = nextStarted(verified, SetPinCodeActivity.class);
        enterPin(setPin, "11223");
        enterPin(setPin, "11223");
        // The lock opened before the reset is still open and now takes the new code.
        enterPin(lock, "11223");
        assertTrue(lock.isFinishing());
    }

    // With fingerprint hardware present and a finger enrolled, the security screen offers Touch
    // ID; after 40 seconds away no PIN screen is started and a dialog asks for the sensor instead.
    @Test
    public void fingerprintUnlocksInsteadOfThePin() {
        MyOrderActivity home = loggedIn("anouk@example.com", "Anouk", "Peters");
        // The app checks the system feature as well as the manager, so both the feature flag and
        // the shadow's hardware and enrolment flags are set.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = org.robolectric.shadow.api.Shadow.extract(home.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        SecurityActivity security = setPin(home, "97531");
        security.findViewById(R.id.touchId_checkbox).performClick();
        assertTrue(((CheckBox) security.findViewById(R.id.touchId_checkbox)).isChecked());

        // null from backgroundFor means no activity was started on return, so the fingerprint
        // dialog replaces the PIN screen.
        assertNull(backgroundFor(home, 40));
        AlertDialog identify = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Touch the fingerprint sensor", shadowOf(identify).getMessage().toString());
        fingerprints.authenticationSucceeds();
        // The authentication callback's work runs on the main looper, so it is idled before the
        // dialog is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(identify.isShowing());
        assertFalse(home.isFinishing());
    }

    // The newsletter box starts unchecked and each click is sent to the server; the push setting
    // turns Plot on, and the beacon box, checked by default once Bluetooth LE is present and on,
    // switches the beacon helper.
    @Test
    public void settingsSendTheNewsletterChoiceAndSwitchPush() {
        MyOrderActivity home = loggedIn("wim@example.com", "Wim", "Dekker");
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The beacon box depends on an enabled adapter, so Bluetooth is set up before settings
        // open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        openProfileSettings(home).getView().findViewById(R.id.notification).performClick();
        idleUntil("settings", () -> content(home) instanceof SettingsFragment);
        CheckBox newsletter = home.findViewById(R.id.news_letter);
        assertFalse(newsletter.isChecked());
        newsletter.performClick();
        idleUntil("the subscription", () -> server().getUser("wim@example.com").path("newsletter").asBoolean());
        newsletter.performClick();
        idleUntil("the unsubscription", () -> !server().getUser("wim@example.com").path("newsletter").asBoolean());

        home.findViewById(R.id.push_setting).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(Plot.isEnabled());
        CheckBox beacons = home.findViewById(R.id.beaconSetting);
        assertTrue(beacons.isChecked());
        beacons.performClick();
        assertFalse(MyOrderApplication.getBeaconHelper().isBeaconSettingsEnabled());
        beacons.performClick();
        assertTrue(MyOrderApplication.getBeaconHelper().isBeaconSettingsEnabled());
    }

    // Adds the user to the test server with null as the second argument, starts home and logs in,
    // so each test begins with a logged-in session.
    private MyOrderActivity loggedIn(String email, String firstName, String lastName) {
        server().addUser(email, null, firstName, lastName);
        MyOrderActivity home = startHome();
        logIn(home, email);
        return home;
    }

    // The PIN is entered twice, as code and confirmation, and the set-PIN screen must finish; the
    // security screen is then resumed so it shows the new state and can be used for later checks.
    private SecurityActivity setPin(MyOrderActivity home, String pin) {
        openProfileSettings(home).getView().findViewById(R.id.security).performClick();
        SecurityActivity security = nextStarted(home, SecurityActivity.class);
        security.findViewById(R.id.pincode).performClick();
        SetPinCodeActivity setPin = nextStarted(security, SetPinCodeActivity.class);
        enterPin(setPin, pin);
        enterPin(setPin, pin);
        assertTrue(setPin.isFinishing());
        resume(security);
        return security;
    }

    // Calling onPause and then onResume through the instrumentation makes a screen that was
    // covered refresh itself the way it does on return.
    private static void resume(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    /** Leaves the app as Android reports it, lets the time pass and comes back to the home screen. */
    private LoginPinCheckActivity backgroundFor(MyOrderActivity home, int seconds) {
        // Draining every intent started so far leaves the queue empty, so the peek below sees only
        // what the return to the app starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // screens opened before leaving
        }
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(home);
        android.callActivityOnStop(home);
        // TRIM_MEMORY_UI_HIDDEN is the signal Android sends when all of an app's UI has left the
        // screen, the report the method comment refers to.
        home.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The time away is measured on Robolectric's clock, which the app's
        // System.currentTimeMillis follows, as the class comment states.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        android.callActivityOnRestart(home);
        android.callActivityOnStart(home);
        // peek leaves the intent queued so that nextStarted can take it and start that activity.
        Intent next = shadowOf(home).peekNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(LoginPinCheckActivity.class.getName(), next.getComponent().getClassName());
        return nextStarted(home, LoginPinCheckActivity.class);
    }

    // Clicks the account entry on home and waits until the fragment in the content frame is the
    // profile settings one, then returns it so its view can be searched.
    private ProfileSettingFragment openProfileSettings(MyOrderActivity home) {
        home.findViewById(R.id.account_rootView).performClick();
        idleUntil("profile settings", () -> content(home) instanceof ProfileSettingFragment);
        return (ProfileSettingFragment) content(home);
    }

    // Returns whatever fragment currently fills the content frame, or null before one is added.
    private static Fragment content(MyOrderActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    // Each child of the plates group is one row, and the row's text field holds the plate.
    private static EditText plate(ViewGroup plates, int index) {
        return plates.getChildAt(index).findViewById(R.id.etLicenceText);
    }

    // Types the code into the five single-digit fields in turn, "24680" giving 2, 4, 6, 8, 0; a
    // code shorter than five characters makes substring throw.
    private static void enterPin(Activity screen, String pin) {
        int[] digits = {R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4, R.id.digit5};
        // Focus goes to the first field before typing, as when a user starts entering the code.
        screen.findViewById(digits[0]).requestFocus();
        for (int i = 0; i < digits.length; i++) {
            ((EditText) screen.findViewById(digits[i])).setText(pin.substring(i, i + 1));
        }
    }
}
