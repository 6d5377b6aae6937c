/*
 * Drives the meals-to-collect flow of the main activity end to end under Robolectric: a logged-in
 * user opens the meals tile, passes a partner login, browses meals near home and near the device,
 * opens a meal and its cook, and orders. Each test starts with openMeals, which grants the
 * location permission, simulates a fix in Utrecht, adds the user at the test server and waits for
 * the partner login screen. The helpers await, mealList and dialogList wait until the fragment in
 * the content frame, or the fragment tagged "dialog", shows the wanted view, so each asynchronous
 * step is followed by one of them before anything is read. Banner checks compare against the
 * notification recorded in freshStart, so a banner shown before the test cannot satisfy them.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mividex.core.api.model.MerchantType;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.ta.CookDialogFragment;
import com.mividex.ui.ta.MealDetailFragment;
import com.mividex.ui.ta.OrderMealDetailFragment;
import com.mividex.ui.ta.ThuisafgehaaldHomeFragment;
import com.mividex.ui.ta.ThuisafgehaaldLoginFragment;
import com.mividex.ui.ta.ThuisafgehaaldRegisterFragment;
import com.mividex.ui.ta.ThanksDialogFragment;

import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.ui.v2.MONotificationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

public class TakeawayTest extends AppTestBase {

    /**
     * The notification last shown when the test began; banner() only accepts a different one,
     * because getLastNotificationShown can still return an older banner.
     */
    private MONotification bannerBefore;

    /**
     * As at a fresh start of the app: no partner login pending, no banner of this test yet. Message banners are
     * added straight to the window, where Robolectric's own view animation expects a view as parent.
     */
    @Before
    public void freshStart() {
        ShadowView.setUseRealViewAnimations(true);
        ThuisafgehaaldHomeFragment.setTALoginCheck(false);
        bannerBefore = MONotificationView.getLastNotificationShown();
    }

    @Test
    public void mealsNearHomeAndNearMeWithTheMealTheCookTheThanksAndTheCooksMeals() {
        MyOrderActivity home = openMeals("kees@example.com");
        // The correct partner password; the third test shows that the same text in lower case is
        // refused.
        partnerLogIn(home, "Kookboek-42");
        // The home tab's list; its third meal has no fixed pickup time and shows "On request"
        // instead.
        ListView nearHome = mealList(home, R.id.movie_fragment);
        assertEquals(List.of("Stamppot boerenkool", "Couscous met lamsvlees", "Linzensoep"), rows(nearHome, R.id.mealTitle));
        assertEquals("On request", rows(nearHome, R.id.mealPickDateTime).get(2));
        // The location tab lists the meals near the simulated device fix, which differ from those
        // near home.
        content(home).getView().findViewById(R.id.location_tab).performClick();
        assertEquals(List.of("Appeltaart", "Groentelasagne"), rows(mealList(home, R.id.location_fragment), R.id.mealTitle));

        // Item positions count the list's header views, so header count + 1 is the second meal
        // row, the couscous.
        nearHome.performItemClick(null, nearHome.getHeaderViewsCount() + 1, 0);
        TextView follow = await(home, MealDetailFragment.class, R.id.btnFollow);
        // The follow button's label is set once the cook's details arrive, so the counters below
        // are only read after it.
        idleUntil("the cook", () -> "Follow Fatima".equals(follow.getText().toString()));
        View detail = content(home).getView();
        // The cook's meals, followers and thanks, read from the detail screen in that order.
        assertEquals(List.of("2", "14", "2"), List.of(text(detail, R.id.txtMaltijden), text(detail, R.id.txtVolgers), text(detail, R.id.txtBedankjes)));
        follow.performClick();
        // Following takes a server round trip; the label flips to "Unfollow" only after it.
        idleUntil("following", () -> "Unfollow Fatima".equals(follow.getText().toString()));

        detail.findViewById(R.id.btnThankYou).performClick();
        assertEquals(List.of("Pieter", "Lotte"), rows(dialogList(home, ThanksDialogFragment.class), R.id.name));
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
        detail.findViewById(R.id.txtSeeMeal).performClick();
        ListView cooksMeals = dialogList(home, CookDialogFragment.class);
        // The cook's meals, couscous then lentil soup; row 1 is the soup, whose pickup is on
        // request.
        assertEquals(List.of("Couscous met lamsvlees", "Linzensoep"), rows(cooksMeals, R.id.thuisDesc));
        // The shown fragment is kept so the wait below needs a new instance, not the old one whose
        // view still answers.
        Fragment first = content(home);
        cooksMeals.performItemClick(null, 1, 0);
        idleUntil("the other meal", () -> content(home) != first && content(home).getView() != null
                && "On request".equals(text(content(home).getView(), R.id.txtAfhaaldatum)));
        // The follow state carries over to the other meal of the same cook.
        idleUntil("the followed cook", () -> "Unfollow Fatima".equals(text(content(home).getView(), R.id.btnFollow)));
        // Turned while the cook's meals show, the phone shows them again.
        content(home).getView().findViewById(R.id.txtSeeMeal).performClick();
        dialogList(home, CookDialogFragment.class);
        // recreate() replaces the activity through the base's controller, so the dialog is read
        // from this.home.get(), not from the old local home.
        this.home.recreate();
        assertEquals(List.of("Couscous met lamsvlees", "Linzensoep"), rows(dialogList(this.home.get(), CookDialogFragment.class), R.id.thuisDesc));
    }

    @Test
    public void orderAMealAfterThePartnerLoginReachedBackFromRegistration() {
        // This user registers first: the register link opens a web page and back returns to the
        // partner login.
        MyOrderActivity home = openMeals("lies@example.com");
        content(home).getView().findViewById(R.id.txtRegister).performClick();
        WebView page = await(home, ThuisafgehaaldRegisterFragment.class, R.id.wv_register);
        // Only the end of the loaded URL is checked, which is independent of the server's host.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/registreren/item7"));
        home.onBackPressed();
        await(home, ThuisafgehaaldLoginFragment.class, R.id.btnLogin);
        partnerLogIn(home, "Kookboek-42");

        ListView meals = mealList(home, R.id.movie_fragment);
        meals.performItemClick(null, meals.getHeaderViewsCount() + 1, 0);
        View plus = await(home, MealDetailFragment.class, R.id.btnPlusPrice);
        // The portion text reads "<left> / 6"; waiting on the suffix makes sure the meal's data
        // has loaded.
        idleUntil("the meal", () -> text(content(home).getView(), R.id.txtPorties).endsWith(" / 6"));
        // For "4 / 6" the split gives "4", so left is 4.
        int left = Integer.parseInt(text(content(home).getView(), R.id.txtPorties).split(" ")[0]);
        // One tap on plus raises the quantity to 2, as the order summary below confirms.
        plus.performClick();
        content(home).getView().findViewById(R.id.btnOrderMeal).performClick();
        View order = await(home, OrderMealDetailFragment.class, R.id.btnOrder);
        assertEquals("2 x Couscous met lamsvlees", text(content(home).getView(), R.id.txtQuantity));
        // €11.00 for two portions, i.e. €5.50 a portion.
        assertEquals("€11.00", text(content(home).getView(), R.id.txtGrandTotal));
        order.performClick();
        idleUntil("the order", () -> banner("Your meal order has been placed"));

        // Reopening the tile returns to the refreshed list; row 1 after the headers is the
        // couscous again.
        openMealsTile(home);
        // With left at 4 the ordered two portions leave "2 / 6".
        assertEquals((left - 2) + " / 6", rows(mealList(home, R.id.movie_fragment), R.id.mealPortion).get(1));
    }

    @Test
    public void partnerLoginRefusesAWrongPasswordAndAMealOnRequestWaitsForAPickupDate() {
        MyOrderActivity home = openMeals("joris@example.com");
        // Differs from the valid password only by case, so the check is case-sensitive.
        partnerLogIn(home, "kookboek-42");
        idleUntil("the refusal", () -> banner("Unknown user name or wrong password"));
        // A refused login keeps the login fragment in the content frame.
        assertTrue(content(home) instanceof ThuisafgehaaldLoginFragment);
        partnerLogIn(home, "Kookboek-42");

        ListView meals = mealList(home, R.id.movie_fragment);
        // Header count + 2 is the third meal, the one with pickup on request.
        meals.performItemClick(null, meals.getHeaderViewsCount() + 2, 0);
        await(home, MealDetailFragment.class, R.id.btnOrderMeal);
        idleUntil("the meal", () -> "On request".equals(text(content(home).getView(), R.id.txtAfhaaldatum)));
        content(home).getView().findViewById(R.id.btnOrderMeal).performClick();
        View order = await(home, OrderMealDetailFragment.class, R.id.btnOrder);
        // The order button stays disabled until a pickup date is chosen for an on-request meal.
        assertFalse(order.isEnabled());
        content(home).getView().findViewById(R.id.txtPicker).performClick();
        idleUntil("the date picker", () -> home.getSupportFragmentManager().findFragmentByTag("Date Picker") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Date Picker")).getDialog();
        // Next year keeps the chosen date in the future whatever day the test runs.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1;
        // DatePicker months are zero-based: 2 is March, so the date is 7 March.
        picker.updateDate(year, 2, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The picker field shows day/month/year, e.g. "7/3/2031" for year 2031.
        idleUntil("the date", () -> ("7/3/" + year).equals(text(content(home).getView(), R.id.txtPicker)));
        order.performClick();
        idleUntil("the request", () -> banner("Your meal order has been placed"));
    }

    /** Logs in with a device fix in Utrecht and opens the meals tile, which asks for the partner login first. */
    private MyOrderActivity openMeals(String email) {
        // The permission has to be granted before the location manager will hand out the simulated
        // fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location utrecht = new Location(LocationManager.GPS_PROVIDER);
        utrecht.setLatitude(52.0907);
        utrecht.setLongitude(5.1214);
        // A current time marks the fix as fresh rather than stale.
        utrecht.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(utrecht);
        server().addUser(email, null, "Test", "User");
        MyOrderActivity home = startHome();
        logIn(home, email);
        openMealsTile(home);
        // The meals tile leads to the partner login first, so every test starts from that screen.
        await(home, ThuisafgehaaldLoginFragment.class, R.id.btnLogin);
        return home;
    }

    private void openMealsTile(MyOrderActivity home) {
        // The tile grid only has children once the home fragment is laid out.
        idleUntil("home", () -> content(home) instanceof com.mividex.ui.home.HomeFragment && content(home).getView().isLaidOut());
        ViewGroup grid = content(home).getView().findViewById(R.id.merchantTypeGridView);
        idleUntil("tiles", () -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each tile's tag holds its MerchantType; the one of type "thuisafgehaald" is clicked.
            if ("thuisafgehaald".equals(((MerchantType) grid.getChildAt(i).getTag()).getType())) {
                grid.getChildAt(i).performClick();
            }
        }
    }

    private void partnerLogIn(MyOrderActivity home, String password) {
        // The partner email is fixed; only the password varies. The method does not wait for the
        // answer; callers wait through mealList or banner().
        await(home, ThuisafgehaaldLoginFragment.class, R.id.btnLogin);
        ((EditText) content(home).getView().findViewById(R.id.edtEmailId)).setText("sanne@example.com");
        ((EditText) content(home).getView().findViewById(R.id.edtPassword)).setText(password);
        content(home).getView().findViewById(R.id.btnLogin).performClick();
    }

    private ListView mealList(MyOrderActivity home, int tab) {
        // Awaiting the tab's id makes sure the hub fragment holding that tab is the one shown.
        View hub = await(home, ThuisafgehaaldHomeFragment.class, tab);
        ListView list = hub.findViewById(R.id.merchantListView);
        // More items than headers means at least one meal row has arrived.
        idleUntil("meals", () -> list != null && list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        return list;
    }

    private ListView dialogList(MyOrderActivity home, Class<? extends DialogFragment> dialog) {
        // Both checks are needed: the fragment is found by its tag before it has built its Dialog,
        // and getDialog() is null until then.
        idleUntil(dialog.getSimpleName(), () -> dialog.isInstance(home.getSupportFragmentManager().findFragmentByTag("dialog"))
                && ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.listCook);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T await(MyOrderActivity home, Class<? extends Fragment> screen, int id) {
        // Waits until the content frame holds a fragment of the given class whose view contains
        // the id; the result is cast to whatever the caller assigns it to.
        idleUntil(screen.getSimpleName(), () -> screen.isInstance(content(home)) && content(home).getView() != null
                && content(home).getView().findViewById(id) != null);
        return (T) content(home).getView().findViewById(id);
    }

    private static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // The adapter count includes headers and footers; with one header and three meals the
        // count is 4 and i runs from 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // Rows are built from the adapter with no recycled view, so rows off-screen are read
            // too.
            texts.add(text(list.getAdapter().getView(i, null, list), id));
        }
        return texts;
    }

    private static String text(View view, int id) {
        // The view must exist; a missing id fails the test with a NullPointerException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean banner(String message) {
        // Identity comparison: a newer notification with the same message as the old one still
        // counts.
        return MONotificationView.getLastNotificationShown() != bannerBefore
                && message.equals(MONotificationView.getLastNotificationShown().getMessage());
    }

    private static Fragment content(MyOrderActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
