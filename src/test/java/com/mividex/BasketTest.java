package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.slidingmenu.MyOrderMenuFactory;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class BasketTest extends AppTestBase {

    @Test
    public void basketShowsLinesAndCostsAndChangesQuantityAndFulfilment() {
        server().addUser("bas@example.com", null, "Bas", "Kok");
        MyOrderActivity home = startHome();
        logIn(home, "bas@example.com");
        add(home, "1021", 2);
        home.changeFragment(new Intent(MyOrderMenuFactory.ACTION_BASKET));
        idleUntil("the basket", () -> lines(home).equals(List.of("2 Pils")));
        assertEquals("Café 't Hoekje", text(home, R.id.txtHomeMerchantName));
        assertTrue(text(home, R.id.txtTotalAmount).matches("€6[.,]00"));

        home.findViewById(R.id.txtDeliveryMethod).performClick();
        ViewGroup methods = home.findViewById(R.id.listView);
        assertEquals("Bezorgen", ((TextView) methods.getChildAt(3).findViewById(R.id.txtDelivery)).getText().toString());
        methods.getChildAt(3).performClick();
        idleUntil("the delivery cost", () -> text(home, R.id.txtTotalAmount).matches("€8[.,]50"));
        assertTrue(text(home, R.id.delivery_cost).matches("€2[.,]50"));
        home.findViewById(R.id.btnAddToCart).performClick();
        assertEquals(home.getString(R.string.mofcartminimumdeliveryamount, "€10.00"),
                MyOrderStateChangeManager.getInstance().getState().getNotification().getMessage());

        swipe(row(home, 0), true);
        idleUntil("one beer more", () -> lines(home).equals(List.of("3 Pils")));
        assertTrue(text(home, R.id.txtTotalAmount).matches("€11[.,]50"));
    }

    /** Opens the product as the app's links do and orders that many. */
    private void add(MyOrderActivity home, String productId, int count) {
        home.changeFragment(new Intent(IntentEnum.ACTION_PRODUCT_DETAILS.getActionString()).putExtra("id", productId));
        idleUntil("the product", () -> !text(home, R.id.product_title).isEmpty());
        for (int i = 1; i < count; i++) {
            home.findViewById(R.id.btnPlusPrice).performClick();
        }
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
                lines.add(text(row, R.id.merchantCounter) + " " + text(row, R.id.merchantProductTitle));
            }
        }
        return lines;
    }

    private static View row(MyOrderActivity home, int index) {
        return ((ViewGroup) home.findViewById(R.id.productLinearLayout)).getChildAt(2 * index + 1);
    }

    private static String text(MyOrderActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Swipes the row sideways by a third of its width. */
    private static void swipe(View row, boolean toRight) {
        float y = row.getHeight() / 2f;
        float from = row.getWidth() / 2f;
        float to = from + (toRight ? 1 : -1) * row.getWidth() / 3f;
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, to, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
