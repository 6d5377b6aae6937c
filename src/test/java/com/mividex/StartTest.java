/*
 * Robolectric tests that start the app and check its first screens: the home grid and side menu,
 * logged out and logged in, the environment switch, and the splash screen's version and end-of-app
 * branches. Each test builds activities directly and drives views by clicking them. Conditions
 * passed to `idleUntil` gate each assertion on asynchronous work. Tests that change shared server
 * settings through `server()` put them back in a `finally` block, so later tests start from the
 * default state.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mividex.app.MOEndOfAppActivity;
import com.mividex.app.MOTokenExportActivity;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.horica.settings.EnvironmentChangeActivity;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.home.HomeFragment;
import com.mividex.ui.settings.SettingsFragment;
import com.mividex.ui.splash.SplashActivity;

import nl.mividex.lib.app.MyOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void launcherReachesHomeWithMerchantTypeTiles() {
        MyOrderActivity main = startHome();
        ViewGroup grid = main.findViewById(R.id.merchantTypeGridView);
        idleUntil("merchant type tiles", () -> grid.getChildCount() > 0);
        // The home grid is expected to hold exactly nine merchant-type tiles once its first child
        // appears; a different tile count fails here.
        assertEquals(9, grid.getChildCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        assertNotNull(MyOrder.getInstance().getMOToken());
        idleUntil("configuration", () -> !MyOrder.getInstance().getConfiguredPaymentProviders().isEmpty());
    }

    @Test
    public void sideMenuOpensItsEntries() {
        MyOrderActivity main = startHome();
        ExpandableListView menu = main.findViewById(R.id.menuExpandableListView);
        List<String> entries = groupNames(menu);
        assertEquals(List.of("Home", "Scan", "Basket", "Loyalty cards", "Parking", "Fuel", "Settings", "Info", "Feedback"), entries);
        // Flat list positions count header views first, so group index i sits at position headers
        // + i, provided no group above it is expanded. With no headers, "Settings" is index 6 and
        // so position 6.
        menu.performItemClick(null, menu.getHeaderViewsCount() + entries.indexOf("Settings"), 0);
        idleUntil("settings", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
        menu.performItemClick(null, menu.getHeaderViewsCount() + entries.indexOf("Parking"), 0);
        // Parking is not a fragment: clicking it starts another activity, which is read back from
        // the shadow as the next started intent.
        assertEquals(com.mividex.parking.ParkingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sideMenuOfALoggedInUser() {
        server().addUser("menu@example.com", "+31677777777", "Mia", "Smit");
        MyOrderActivity main = startHome();
        logIn(main, "menu@example.com");
        ExpandableListView menu = main.findViewById(R.id.menuExpandableListView);
        // The logged-in entries appear asynchronously, so the test waits for "Log out" before
        // comparing the full list.
        idleUntil("the logged-in menu", () -> groupNames(menu).contains("Log out"));
        assertEquals(List.of("Home", "Scan", "Basket", "Wallet", "Transactions", "Tickets", "Loyalty cards", "Favourites",
                "Parking", "Fuel", "Settings", "Info", "Feedback", "Log out"), groupNames(menu));
        List<String> entries = groupNames(menu);
        menu.performItemClick(null, menu.getHeaderViewsCount() + entries.indexOf("Tickets"), 0);
        idleUntil("tickets", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof com.mividex.ui.ticket.TicketListFragment);
    }

    @Test
    public void environmentChoiceReachesTheDaosAndTheLibrary() {
        startHome();
        EnvironmentChangeActivity screen = Robolectric.buildActivity(EnvironmentChangeActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference environments = (ListPreference) fragment.findPreference("environmentName");
        // Choosing the value through the preference fires its change handling, which must reach
        // both the app's `ApiManager` and the library connection; the two asserts check each
        // separately.
        environments.setValueIndex(environments.findIndexOfValue("http://127.0.0.1:8080/api/v1/"));
        assertEquals("http://127.0.0.1:8080/api/v1/", ApiManager.getInstance().getBaseUrl());
        assertEquals("http://127.0.0.1:8080/api/v1/", MyOrder.getInstance().getMoApiConnection().getBaseURL());
    }

    @Test
    public void versionBelowMinimumAsksToUpdateOrClose() {
        // The `finally` block resets the versions to 0 and 0, so the version dialog does not show
        // up in later tests.
        server().setAppVersions(700, 700);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idleUntil("the version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // After the click, the main looper is idled so the started intent and any follow-up
            // dialog are processed before the assertions run.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent update = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            // A `market` scheme shows the Update button hands off to the store view intent and
            // does not download anything itself.
            assertEquals("market", update.getData().getScheme());
            // The dialog comes back after Update, so the test waits for a different dialog object
            // rather than any non-null one.
            idleUntil("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idleUntil("the splash to close", splash::isFinishing);
            // Closing through the negative button must finish the splash without starting any
            // other screen.
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            server().setAppVersions(0, 0);
        }
    }

    @Test
    public void endedAppShowsTheEndOrHandsTheLoggedInUserToTheOtherApp() {
        // A null phone number is passed on purpose; only the email is used to log in afterwards.
        server().addUser("einde@example.com", null, "Eva", "Einde");
        try {
            server().setEndOfApp(true);
            // While logged out, an ended app leads from the splash to the end-of-app screen.
            assertEquals(MOEndOfAppActivity.class.getName(), afterSplash());
            server().setEndOfApp(false);
            logIn(startHome(), "einde@example.com");
            server().setEndOfApp(true);
            // Once a user has logged in, the same flag leads instead to the token export screen,
            // so the splash branches on login state.
            assertEquals(MOTokenExportActivity.class.getName(), afterSplash());
        } finally {
            server().setEndOfApp(false);
        }
    }

    /** Launches the app from its launcher; the screen the splash goes on to. */
    private String afterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil("the splash to go on", splash::isFinishing);
        // If the splash finishes without starting anything, this call throws and the test fails
        // with an error rather than an assertion.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reads labels from the adapter, not from the views on screen. Each group row is built fresh
     * (no view to reuse) and its text view read, so the result follows adapter order and counts
     * groups that are scrolled off-screen.
     */
    private static List<String> groupNames(ExpandableListView menu) {
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            ViewGroup row = (ViewGroup) adapter.getGroupView(i, false, null, menu);
            names.add(((TextView) row.findViewById(R.id.list_item_text_view)).getText().toString());
        }
        return names;
    }
}
