/*
 * Robolectric tests of ordering: adding products, choosing how the order is fulfilled, checking
 * out, and paying from the wallet or by iDEAL at a bank page the local server plays, with the
 * results read back from the order history. The private helpers chain together: add opens a
 * product's details through an intent and orders it until the basket DAO's count rises, checkOut
 * opens the basket, picks a fulfilment row, waits for the expected total and presses checkout.
 * paymentScreen then builds the payment activity from the intent that starts, and keeps its
 * controller so a test can pause it and hand it the bank's return link as a new intent. Amounts
 * are matched with patterns such as "€6[.,]00", so either decimal separator passes.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mividex.checkout.MOPaymentActivity;
import com.mividex.checkout.MOPaymentMenuExtendActivity;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Category;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.widget.swipe.SwipeView;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.slidingmenu.MyOrderMenuFactory;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOHistory;
import nl.mividex.lib.ui.v2.MONotificationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class BasketTest extends AppTestBase {

    /**
     * The controller of the last payment screen built, kept so the iDEAL tests can pause it,
     * deliver the bank's return intent and resume that same instance.
     */
    private ActivityController<MOPaymentActivity> paymentScreen;

    /** A new start of the app: no payment screen is left from an earlier test. */
    @Before
    public void newProcess() {
        // The payment activity keeps a static instance, which can be left over from an earlier
        // test; it is private, so it is cleared by reflection.
        ReflectionHelpers.setStaticField(MOPaymentActivity.class, "sActivity", null);
    }

    @Test
    public void basketShowsLinesAndCostsAndChangesQuantityAndFulfilment() {
        server().addUser("bas@example.com", null, "Bas", "Kok");
        MyOrderActivity main = startHome();
        logIn(main, "bas@example.com");
        add(main, "1021", 2);
        main.changeFragment(new Intent(MyOrderMenuFactory.ACTION_BASKET));
        // Two of product 1021 show as one line, "2 Pils".
        idleUntil("the basket", () -> lines(main).equals(List.of("2 Pils")));
        assertEquals("Café 't Hoekje", text(main, R.id.txtHomeMerchantName));
        // No fulfilment cost yet: 2 × €3.00 = €6.00.
        assertTrue(text(main, R.id.txtTotalAmount).matches("€6[.,]00"));

        main.findViewById(R.id.txtDeliveryMethod).performClick();
        ViewGroup methods = main.findViewById(R.id.listView);
        // Row 3 of the fulfilment list is the delivery option.
        assertEquals("Bezorgen", text(methods.getChildAt(3), R.id.txtDelivery));
        methods.getChildAt(3).performClick();
        // Delivery adds €2.50: €6.00 + €2.50 = €8.50.
        idleUntil("the delivery cost", () -> text(main, R.id.txtTotalAmount).matches("€8[.,]50"));
        assertTrue(text(main, R.id.delivery_cost).matches("€2[.,]50"));
        // Checking out below the €10.00 delivery minimum is refused, and the app's state holds the
        // notification with that message.
        main.findViewById(R.id.btnAddToCart).performClick();
        assertEquals(main.getString(R.string.mofcartminimumdeliveryamount, "€10.00"),
                MyOrderStateChangeManager.getInstance().getState().getNotification().getMessage());

        // Swiping the first product row to the right adds one more: 3 × €3.00 + €2.50 = €11.50,
        // over the minimum.
        swipe(row(main, 0), true);
        idleUntil("one beer more", () -> lines(main).equals(List.of("3 Pils")));
        assertTrue(text(main, R.id.txtTotalAmount).matches("€11[.,]50"));
    }

    @Test
    public void checkoutScreenTakesTheDeliveryFieldsAndPaysFromTheWallet() {
        server().addUser("ria@example.com", null, "Ria", "Vos");
        // Gives the user a wallet balance for payFromWallet to pay from.
        server().depositToWallet("ria@example.com", 2000);
        MyOrderActivity main = startHome();
        logIn(main, "ria@example.com");
        add(main, "1022", 2);
        // Delivery (row 3) for two of product 1022: 2 × €6.50 + €2.50 = €15.50.
        checkOut(main, 3, "€15[.,]50");
        MOPaymentActivity payment = paymentScreen(main);
        idleUntil("the payable amount", () -> text(payment, R.id.txtpayableAmount).matches("€15[.,]50"));
        ViewGroup fields = payment.findViewById(R.id.fulFillmentExtraInfo);
        // Delivery asks for three fields: the first is filled in with the user's name, the second
        // takes the street.
        idleUntil("the delivery fields", () -> fields.getChildCount() == 3);
        assertEquals("Ria Vos", ((TextView) fields.getChildAt(0)).getText().toString());
        ((TextView) fields.getChildAt(1)).setText("Spuistraat 50");
        payFromWallet(payment);
        // The screen the payment starts is handed to the home screen as a new intent.
        home.newIntent(shadowOf(payment).getNextStartedActivity());

        MOHistory order = history(main).get(0);
        assertEquals("SUBMITTED", order.getStatusCode());
        assertEquals(15.5, order.getTotal().getAmount(), 0.001);
        assertEquals("WALLET", order.getPaymentInfos().get(0).getType());
        // The attribute at index 1 is the street typed into field 1 above, as the order stored it.
        assertEquals("Spuistraat 50", order.getOrderAttributes().get(1).getValue());
    }

    @Test
    public void idealPaymentResumesWhenTheBankReturnsToThePaymentScreen() {
        server().addUser("ids@example.com", null, "Ids", "Bank");
        MyOrderActivity main = startHome();
        logIn(main, "ids@example.com");
        add(main, "1021", 3);
        // Row 1 adds no cost: 3 × €3.00 = €9.00.
        checkOut(main, 1, "€9[.,]00");
        MOPaymentActivity payment = paymentScreen(main);
        String bankPage = idealBankPage(payment);
        assertTrue(bankPage.startsWith("https://ideal.ing.example/pay"));
        // The app leaves for the bank's page here, so the payment screen is paused as it would be
        // in the background.
        paymentScreen.pause();

        // payAtBank gives the return link the bank would open after a payment, accepted in this
        // call.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(server().payAtBank(bankPage, true)));
        // The manifest has to route the return link to the payment screen, or the app couldn't
        // pick up the paid order.
        assertEquals(MOPaymentActivity.class.getName(), payment.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // Handed to the same paused instance, as a return to the running app would be.
        paymentScreen.newIntent(back).resume();
        idleUntil("the payment", () -> shadowOf(payment).peekNextStartedActivity() != null);
        assertEquals(IntentEnum.ACTION_PAYMENT_DONE.getActionString(), shadowOf(payment).getNextStartedActivity().getAction());
        MOHistory order = history(main).get(0);
        // Runs the looper one second more; any second confirmation would show up as another
        // started activity.
        long settled = System.currentTimeMillis() + 1000;
        idleUntil("any later answer", () -> System.currentTimeMillis() > settled);
        assertNull("one confirmation", shadowOf(payment).getNextStartedActivity());
        assertEquals(9.0, order.getTotal().getAmount(), 0.001);
        assertEquals("IDEAL", order.getPaymentInfos().get(0).getType());
    }

    @Test
    public void idealCancelledAtTheBankCancelsTheOrderOnThePaymentScreen() {
        server().addUser("ina@example.com", null, "Ina", "Terug");
        MyOrderActivity main = startHome();
        logIn(main, "ina@example.com");
        add(main, "1021", 2);
        checkOut(main, 1, "€6[.,]00");
        MOPaymentActivity payment = paymentScreen(main);
        String bankPage = idealBankPage(payment);
        paymentScreen.pause();

        // With false the bank reports the payment as cancelled, and the link comes back to the
        // payment screen in the same way.
        paymentScreen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server().payAtBank(bankPage, false)))).resume();
        idleUntilAnswered();
        assertEquals(payment.getString(R.string.transactioncancelled), MONotificationView.getLastNotificationShown().getMessage());
        // The amount is still shown, so the user can pay in another way.
        assertTrue(text(payment, R.id.txtpayableAmount).matches("€6[.,]00"));
        assertNull(shadowOf(payment).getNextStartedActivity());
        main.changeFragment(new Intent(MyOrderMenuFactory.ACTION_BASKET));
        // The cancelled order's lines come back into the basket unchanged.
        idleUntil("the order back in the basket", () -> lines(main).equals(List.of("2 Pils")));
    }

    @Test
    public void afterAPaidOrderTheMenuAddsToTheNewEmptyBasket() {
        server().addUser("pim@example.com", null, "Pim", "Pils");
        server().depositToWallet("pim@example.com", 2000);
        MyOrderActivity main = startHome();
        logIn(main, "pim@example.com");
        add(main, "1021", 2);
        checkOut(main, 1, "€6[.,]00");
        MOPaymentActivity payment = paymentScreen(main);
        // The payment screen covers the home screen, so the home screen goes through pause and
        // stop and comes back through restart and resume.
        home.pause().stop();
        payFromWallet(payment);
        home.restart().newIntent(shadowOf(payment).getNextStartedActivity()).resume();

        openMerchant(main, "Cafés", "Café 't Hoekje");
        main.findViewById(R.id.menuTab).performClick();
        View menu = ((ViewFlipper) main.findViewById(R.id.merchant_detail_menu_flipper)).getCurrentView();
        // The Borrel category is found by the Category in its tag, because it is opened by its
        // data, not by its label.
        find(menu, view -> view.getTag() instanceof Category && "Borrel".equals(((Category) view.getTag()).getName())).performClick();
        View beer = find(menu, view -> view instanceof SwipeView && view.findViewById(R.id.merchantProductTitle) != null
                && "Pils".equals(((TextView) view.findViewById(R.id.merchantProductTitle)).getText().toString()));
        beer.findViewById(R.id.addProductImg).performClick();
        idleUntilAnswered();
        // €3.00 is one Pils, so the paid order's lines are not in the new basket.
        assertEquals(3.0, MyOrderStateChangeManager.getInstance().getState().getCurrentOrder().getTotal().getAmount(), 0.001);
    }

    @Test
    public void defaultIdealBankFromThePaymentMethodsPaysTheBasketAtOnce() {
        server().addUser("joost@example.com", null, "Joost", "Snel");
        MyOrderActivity main = startHome();
        logIn(main, "joost@example.com");
        main.changeFragment(new Intent(IntentEnum.ACTION_PAYMENT_MENU.getActionString()));
        MOPaymentMenuExtendActivity methods = nextStarted(main, MOPaymentMenuExtendActivity.class);
        cell(methods, "iDEAL").performClick();
        // Choosing iDEAL lists its banks as further cells on the same screen.
        idleUntil("the banks", () -> cell(methods, "ING") != null);
        cell(methods, "ING").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen bank shows as the extra text of the iDEAL cell.
        assertEquals("ING", text(cell(methods, "iDEAL"), R.id.cell_extra_text));
        cell(methods, methods.getString(R.string.paymentdefaultmethod)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((CompoundButton) cell(methods, methods.getString(R.string.paymentdefaultmethod)).findViewById(R.id.cell_switch)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        cell(methods, "ING").performClick();
        methods.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(methods.getString(R.string.paymentdefaultmethodon), text(cell(methods, methods.getString(R.string.paymentdefaultmethod)), R.id.cell_extra_text));

        add(main, "1022", 1);
        checkOut(main, 1, "€6[.,]50");
        // With a default bank set, checking out opens the bank's page straight from the home
        // screen, with no payment screen in between.
        String bankPage = shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(bankPage.startsWith("https://ideal.ing.example/pay"));
        home.pause();
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(server().payAtBank(bankPage, true)));
        // In this flow the return link goes to the home screen, which confirms the payment.
        assertEquals(MyOrderActivity.class.getName(), main.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        home.newIntent(back).resume();
        idleUntil("the payment", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(IntentEnum.ACTION_PAYMENT_DONE.getActionString(), shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(6.5, history(main).get(0).getTotal().getAmount(), 0.001);
    }

    /** The first view under the root that passes the test, or null. */
    private static View find(View root, java.util.function.Predicate<View> test) {
        // The root itself is tested first, so the search is depth-first and in document order, and
        // the first match wins.
        if (test.test(root)) {
            return root;
        }
        // The loop runs only over a ViewGroup's children; a plain view has none to search.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown cell of the payment-methods screen with this title, or null. */
    private static View cell(MOPaymentMenuExtendActivity methods, String title) {
        RecyclerView list = methods.findViewById(R.id.rv);
        // Only the cells the RecyclerView has laid out are searched; a cell scrolled out of view,
        // or a missing list, gives null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.cell_text);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the basket from the menu, chooses its fulfilment method (its row in the list), waits for the total and checks out. */
    private void checkOut(MyOrderActivity main, int method, String total) {
        main.changeFragment(new Intent(MyOrderMenuFactory.ACTION_BASKET));
        idleUntil("the basket", () -> !lines(main).isEmpty());
        main.findViewById(R.id.txtDeliveryMethod).performClick();
        ((ViewGroup) main.findViewById(R.id.listView)).getChildAt(method).performClick();
        // All three parts matter: the total is not final until the method is stored, the loading
        // view is gone and the server's new total is shown. Matching on the total alone could see
        // a value from before the change.
        idleUntil("the method", () -> ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod() != null
                && main.findViewById(R.id.loading).getVisibility() != View.VISIBLE
                && text(main, R.id.txtTotalAmount).matches(total));
        main.findViewById(R.id.btnAddToCart).performClick();
        // peek leaves the intent queued, so paymentScreen or the test can take it afterwards.
        idleUntil("the next screen", () -> shadowOf(main).peekNextStartedActivity() != null);
    }

    /** Pays on the payment screen by iDEAL at the third bank of the list; returns the bank's page that the app opens. */
    private String idealBankPage(MOPaymentActivity payment) {
        ViewGroup providers = payment.findViewById(R.id.payment_providers);
        idleUntil("the payment providers", () -> providers.getChildCount() > 0);
        // iDEAL is the first of the providers shown.
        assertEquals("iDEAL", text(providers.getChildAt(0), R.id.name));
        providers.getChildAt(0).performClick();
        // The bank list is ready once the spinner holds its four entries; index 2 below is the
        // third.
        idleUntil("the banks", () -> payment.findViewById(R.id.spinner) != null
                && ((Spinner) payment.findViewById(R.id.spinner)).getCount() == 4);
        ((Spinner) payment.findViewById(R.id.spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        payment.findViewById(R.id.fill_wallet).performClick();
        idleUntil("the bank's page", () -> shadowOf(payment).peekNextStartedActivity() != null);
        // Takes the intent off the queue; its data is the bank's page.
        return shadowOf(payment).getNextStartedActivity().getDataString();
    }

    private MOPaymentActivity paymentScreen(MyOrderActivity main) {
        // Takes the home screen's next started intent and keeps the controller in paymentScreen.
        paymentScreen = Robolectric.buildActivity(MOPaymentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return paymentScreen.get();
    }

    /** The user's orders as the app's transaction list loads them. */
    private List<MOHistory> history(MyOrderActivity main) {
        List<MOHistory> orders = new ArrayList<>();
        // The callback adds the orders the app loads; a user with no orders makes the wait below
        // time out.
        MyOrder.getInstance().getOrderList(orders::addAll, null, main, 0, 0, null);
        idleUntil("the order history", () -> !orders.isEmpty());
        return orders;
    }

    /** Opens the product as the app's links do and orders that many. */
    private void add(MyOrderActivity home, String productId, int count) {
        // The product is opened by id from an intent extra, without browsing the menu.
        home.changeFragment(new Intent(IntentEnum.ACTION_PRODUCT_DETAILS.getActionString()).putExtra("id", productId));
        idleUntil("the product", () -> !text(home, R.id.product_title).isEmpty());
        // The quantity starts at one, so count 3 means two plus clicks.
        for (int i = 1; i < count; i++) {
            home.findViewById(R.id.btnPlusPrice).performClick();
        }
        // The count before ordering; the wait below is done once it rises above this.
        int lines = ApiManager.getInstance().getBasketDAO().getTotalOrderItemCount();
        home.findViewById(R.id.btnOrderMeal).performClick();
        idleUntil("the product in the basket", () -> ApiManager.getInstance().getBasketDAO().getTotalOrderItemCount() > lines);
    }

    private static List<String> lines(MyOrderActivity home) {
        List<String> lines = new ArrayList<>();
        ViewGroup products = home.findViewById(R.id.productLinearLayout);
        for (int i = 0; products != null && i < products.getChildCount(); i++) {
            View row = products.getChildAt(i);
            if (row.findViewById(R.id.merchantProductTitle) != null) {
                // Each line reads as quantity, space, title, such as "2 Pils"; children without a
                // product title are skipped.
                lines.add(text(row, R.id.merchantCounter) + " " + text(row, R.id.merchantProductTitle));
            }
        }
        return lines;
    }

    private static View row(MyOrderActivity home, int index) {
        // Product rows are at the odd positions of the layout: index 0 is child 1, index 1 is
        // child 3.
        return ((ViewGroup) home.findViewById(R.id.productLinearLayout)).getChildAt(2 * index + 1);
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Gives "" while the view is absent, so polling lambdas can call it before the screen is
        // built.
        return view == null ? "" : view.getText().toString();
    }

    private static String text(View parent, int id) {
        // Unlike the Activity overload, this one expects the view to be there, and a missing view
        // throws NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
