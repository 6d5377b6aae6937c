/*
 * Robolectric tests of the loyalty-card screens for a user whose cards the test server holds. They
 * cover listing, searching, showing, reordering and deleting cards, doing those things while
 * leaving before the server answers, and adding and then editing a card with a scanned number and
 * a cropped photo. loggedInWithCards seeds the server and logs in, openCards opens the list from
 * the side menu and waits for it, and backToCards replays by hand how a finished child screen
 * returns to the home activity. titles, pixel and widgetUpdates read state off the list, images
 * and broadcasts, and drag feeds raw touch events to the list's reordering.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.core.image.ImageEditActivity;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.loyaltycard.AddLoyaltyCardActivity;
import com.mividex.loyaltycard.LoyaltyCardScannerActivity;
import com.mividex.ui.MyOrderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class LoyaltyCardTest extends AppTestBase {

    @Test
    public void listSearchViewReorderAndDeleteCards() {
        // The cards get customer numbers 1, 2 and 3 in the order given, which is why the first row
        // later shows 1.
        MyOrderActivity home = loggedInWithCards("anna@example.com", "Bakkerij", "Bibliotheek", "Zwembad");
        ListView list = openCards(home);
        assertEquals(List.of("Bakkerij", "Bibliotheek", "Zwembad"), titles(list));

        EditText search = home.findViewById(R.id.edSearchtemplate);
        // The search ignores case, so BIB finds Bibliotheek; the filtering is not immediate, so
        // the test polls the list until only that card remains.
        search.setText("BIB");
        idleUntil("the search", () -> titles(list).equals(List.of("Bibliotheek")));
        search.setText("");
        idleUntil("all cards", () -> titles(list).size() == 3);

        // System brightness is set to 102 on the 0-255 scale; opening a card raises the window to
        // full brightness 1.0, and closing it must restore this value.
        Settings.System.putInt(home.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Running the main looper lets the work queued by the click finish before the row and
        // window are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, home.getWindow().getAttributes().screenBrightness, 0.001f);
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.loyaltyCardDetail).getVisibility());
        assertEquals("1", ((TextView) row.findViewById(R.id.loyaltyCardId)).getText().toString());
        row.findViewById(R.id.loyaltyCardExpand).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expand button shows the card in a DialogFragment tagged dialog, titled with the
        // card's name.
        DialogFragment expanded = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Bakkerij", ((TextView) expanded.getDialog().findViewById(R.id.txtTitle)).getText().toString());
        expanded.dismiss();
        row.findViewById(R.id.cancelCard).performClick();
        // Closing the card hands the window back the system's brightness (0-255 there, 0-1 here).
        assertEquals(102 / 255f, home.getWindow().getAttributes().screenBrightness, 0.001f);

        // A long click on the third row (Zwembad) starts a drag, and moving then releasing over
        // the middle of the first row drops it at the top.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        View top = list.getChildAt(0);
        // This is the count of widget-update broadcasts before the drop, and one more such
        // broadcast is taken as the sign that the new order has been handled.
        int updates = widgetUpdates(home);
        drag(list, MotionEvent.ACTION_MOVE, top.getTop() + top.getHeight() / 2f);
        drag(list, MotionEvent.ACTION_UP, top.getTop() + top.getHeight() / 2f);
        assertEquals(List.of("Zwembad", "Bakkerij", "Bibliotheek"), titles(list));
        idleUntil("the order to be sent", () -> widgetUpdates(home) > updates);
        // Reopening fetches the list again, so the order seen now is the one the server kept
        // rather than the adapter's.
        ListView reopened = openCards(home);
        idleUntil("the order kept by the server", () -> titles(reopened).equals(List.of("Zwembad", "Bakkerij", "Bibliotheek")));

        // After the reorder, row 1 is Bakkerij, and confirming the alert deletes it.
        reopened.getChildAt(1).findViewById(R.id.loyaltiCardDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the delete", () -> titles(reopened).equals(List.of("Zwembad", "Bibliotheek")));
        // A fresh open shows that the delete reached the server and was not only applied to the
        // adapter.
        assertEquals(List.of("Zwembad", "Bibliotheek"), titles(openCards(home)));
    }

    @Test
    public void leaveTheCardsBeforeTheServerAnswers() {
        MyOrderActivity home = loggedInWithCards("cor@example.com", "Bakkerij", "Bibliotheek");
        // Each time, the server answers only after the user has gone back home.
        synchronized (server()) {
            openFromSideMenu(home, IntentEnum.ACTION_LOYALTY_CARD);
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The pending answer then reaches a screen that is gone, and the test goes on only if that
        // causes no failure.
        idleUntilAnswered();
        ListView list = openCards(home);
        // Row 1 (Bibliotheek) is long-clicked and then dropped on row 0, and the back press leaves
        // the screen before the reorder is answered.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        View top = list.getChildAt(0);
        synchronized (server()) {
            drag(list, MotionEvent.ACTION_MOVE, top.getTop() + top.getHeight() / 2f);
            drag(list, MotionEvent.ACTION_UP, top.getTop() + top.getHeight() / 2f);
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        idleUntilAnswered();
        ListView reordered = openCards(home);
        // The reorder made just before leaving still reached the server.
        assertEquals(List.of("Bibliotheek", "Bakkerij"), titles(reordered));
        // Row 1 is now Bakkerij; its delete is confirmed and the screen is left before the answer
        // arrives.
        reordered.getChildAt(1).findViewById(R.id.loyaltiCardDelete).performClick();
        synchronized (server()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        idleUntilAnswered();
        assertEquals(List.of("Bibliotheek"), titles(openCards(home)));
    }

    @Test
    public void addFromTemplateWithScannedNumberAndPhotoThenEdit() {
        // One card already exists, so the new card ends up second in the list.
        MyOrderActivity home = loggedInWithCards("bram@example.com", "Bakkerij");
        openCards(home);
        home.findViewById(R.id.add_card).performClick();
        AddLoyaltyCardActivity add = nextStarted(home, AddLoyaltyCardActivity.class);
        ListView templates = add.findViewById(R.id.card_template_list);
        // The server offers three templates, and the list fills only after they arrive.
        idleUntil("the templates", () -> templates.getCount() == 3);
        templates.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buurtsuper Voordeelpas", ((TextView) add.findViewById(R.id.card_name)).getText().toString());
        // The front image loads after the name, so the test polls the centre pixel until it shows
        // the template's colour.
        idleUntil("the template's front image", () -> pixel(add.findViewById(R.id.select_front_image)) == 0xFFE30613);

        TextView number = add.findViewById(R.id.card_number);
        // The scanner is started by a tap at the number field's right edge, so the down and up
        // events are placed one pixel inside it near the top.
        long now = SystemClock.uptimeMillis();
        number.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, number.getWidth() - 1, 1, 0));
        number.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, number.getWidth() - 1, 1, 0));
        IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        // Permissions are granted before the scanner is built from the recorded intent, so its
        // setup finds them already granted.
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        LoyaltyCardScannerActivity scanner = Robolectric.buildActivity(LoyaltyCardScannerActivity.class, scan.intent).setup().get();
        // The camera is hardware: the decoded frame is handed to the handler the scanner registered.
        scanner.handleResult(new Result("8712345678906", null, null, BarcodeFormat.EAN_13));
        // The scanner's result code and data are handed back to the add screen by hand, together
        // with the request intent, and the add screen writes the scanned number into the field.
        shadowOf(add).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("8712345678906", number.getText().toString());

        // Item 1 of the image-source dialog asks for a gallery pick, which shows up as an
        // ACTION_GET_CONTENT request.
        add.findViewById(R.id.select_back_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult gallery = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // A 320x200 blue JPEG is served for the picked content URI, so the add screen reads a real
        // image through the content resolver.
        Bitmap photo = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(add.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // Returning the picked URI makes the add screen start the image editor for a crop.
        shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class, crop.intent).setup().get();
        // The editor's buttons row (cancel, rotate, done) under its crop view.
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(2).performClick();
        // The editor's result goes back to the add screen, which then shows the cropped back
        // image.
        shadowOf(add).receiveResult(crop.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        int backColour = pixel(add.findViewById(R.id.select_back_image));
        // JPEG compression shifts the colour slightly, so the check asks only for strong blue and
        // little red instead of an exact value.
        assertTrue(Color.blue(backColour) > 200 && Color.red(backColour) < 50);

        // Saving stores the card and then finishes the add screen, which is what the wait watches
        // for.
        add.findViewById(R.id.save_card).performClick();
        idleUntil("the card to be stored", add::isFinishing);
        ListView list = backToCards(add, home, 2);
        LoyaltyCard card = (LoyaltyCard) list.getItemAtPosition(1);
        // Title, number and barcode type are joined so that a single assertion shows all three.
        assertEquals("Buurtsuper Voordeelpas 8712345678906 EAN_13",
                card.getTitle() + " " + card.getCustomerId() + " " + card.getBarcodeType());
        ImageView logo = list.getChildAt(1).findViewById(R.id.loyaltyCardIcon);
        // The list icon of the new card shows the template's front image once the stored logo has
        // loaded.
        idleUntil("the stored logo", () -> pixel(logo) == 0xFFE30613);

        // Opening the card shows its edit button, and the edit screen must come back with the
        // stored number and both stored images.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).findViewById(R.id.loyaltyCardEdit).performClick();
        AddLoyaltyCardActivity edit = nextStarted(home, AddLoyaltyCardActivity.class);
        assertEquals("8712345678906", ((TextView) edit.findViewById(R.id.card_number)).getText().toString());
        idleUntil("the stored photo", () -> pixel(edit.findViewById(R.id.select_back_image)) == backColour
                && pixel(edit.findViewById(R.id.select_front_image)) == 0xFFE30613);
        ((TextView) edit.findViewById(R.id.card_name)).setText("Buurtsuper");
        edit.findViewById(R.id.save_card).performClick();
        idleUntil("the change to be stored", edit::isFinishing);
        // After renaming, the card keeps its second position.
        assertEquals(List.of("Bakkerij", "Buurtsuper"), titles(backToCards(edit, home, 2)));
    }

    /** A user with the cards of these titles (numbered from 1), logged in on the home screen. */
    private MyOrderActivity loggedInWithCards(String email, String... titles) {
        // The server returns the new user's key, and each card is stored under that key.
        String user = server().addUser(email, null, "Anna", "Jansen");
        for (int i = 0; i < titles.length; i++) {
            server().addLoyaltyCard(user, titles[i], String.valueOf(i + 1));
        }
        MyOrderActivity home = startHome();
        logIn(home, email);
        // The helper returns only once the state manager holds a user, so later screens see a
        // logged-in state.
        idleUntil("the user", () -> MyOrderStateChangeManager.getInstance().getState().getUser() != null);
        return home;
    }

    /** Opens the loyalty cards from the side menu and waits for the server's list. */
    private ListView openCards(MyOrderActivity home) {
        openFromSideMenu(home, IntentEnum.ACTION_LOYALTY_CARD);
        // The wait needs at least one row, so this helper only suits users who have cards.
        idleUntil("the card list", () -> ((ListView) home.findViewById(R.id.loyaltyCardListView)).getCount() > 0);
        return home.findViewById(R.id.loyaltyCardListView);
    }

    /** Hands the screen's result, then the intent it started, to the single home screen, as Android does, and waits for the list. */
    private ListView backToCards(Activity from, MyOrderActivity home, int count) {
        // The child's result is delivered first, and then the intent it started is delivered as a
        // new intent, as happens with an activity that is already running.
        shadowOf(home).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, shadowOf(from).getNextStartedActivity());
        // Advancing the clock by 1.1 seconds runs work posted with a delay, which plain idling
        // would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        idleUntil("the card list", () -> ((ListView) home.findViewById(R.id.loyaltyCardListView)).getCount() == count);
        return home.findViewById(R.id.loyaltyCardListView);
    }

    /**
     * Items are read from the adapter rather than from child views, so rows that are off screen
     * are counted too.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((LoyaltyCard) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /**
     * Robolectric keeps every broadcast sent, so this is a running total, and callers compare it
     * with an earlier count.
     */
    private static int widgetUpdates(Activity activity) {
        int count = 0;
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (IntentEnum.ACTION_WIDGET_LOYALTY_CARD_UPDATE.getActionString().equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** The colour in the middle of the image shown, 0 while no bitmap is shown. */
    private static int pixel(ImageView view) {
        // A view showing no bitmap gives 0, which none of the colours the tests wait for can
        // match.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Down time and event time are both now, and x is the list's horizontal centre; these events
     * continue the drag that a long click started.
     */
    private static void drag(ListView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, action, list.getWidth() / 2f, y, 0));
    }
}
