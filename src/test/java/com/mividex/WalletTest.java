/*
 * Drives the wallet and payment screens under Robolectric: top-ups by bank, charge-card code,
 * scanned card and mandate, paying an order, paying a friend, withdrawing, raising the limit with
 * documents, migrating an old wallet, PIN entry and payment-method preferences. Most tests start
 * at openWallet, which adds a user and an optional balance at the test server, logs in on the main
 * activity, sends a menu action and builds the payment activity the main activity started, keeping
 * its controller in the field wallet so a test can pause, stop and resume it. A screen the app
 * starts for a result is built from the started intent, driven, and its result code handed back
 * with receiveResult, innermost screen first. Assertions read the server's stored user, wallet or
 * order as JSON nodes, where amounts are in cents.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.mividex.checkout.MOPaymentActivity;
import com.mividex.checkout.MOPaymentMenuExtendActivity;
import com.mividex.core.IntentEnum;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.login.MOALoginActivity;
import com.mividex.ui.slidingmenu.MyOrderMenuFactory;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.storage.MOStorage;
import nl.mividex.lib.ui.v2.MOInformationActivity;
import nl.mividex.lib.ui.v2.MONotificationView;
import nl.mividex.lib.ui.v2.options.AutoIDealFlowActivity;
import nl.mividex.lib.ui.v2.options.OTAEmailOrPhoneVerificationActivity;
import nl.mividex.lib.ui.v2.options.confirm.PayYourFriendConfirmationActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletDocumentUploadActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletLimitActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletMigrationActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletPINActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletMandateActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class WalletTest extends AppTestBase {

    /**
     * Controller of the last payment screen openWallet built; the iDEAL top-up pauses and stops
     * it, then delivers the bank's return intent to it.
     */
    private ActivityController<MOPaymentActivity> wallet;

    @Test
    public void walletShowsBalanceAndLimitsAndPaysAnOrder() {
        // 3000 cents is a €30.00 balance.
        MOPaymentActivity screen = openWallet("bram@wallet.example.com", 3000, MyOrderMenuFactory.ACTION_CHARGE);
        TextView balance = screen.findViewById(R.id.balanceLabel);
        idleUntil("the balance", () -> balance.getText().toString().equals("€30.00"));
        // The numbers fit a €250.00 annual limit less the €30.00 balance.
        assertEquals("€220.00", ((TextView) screen.findViewById(R.id.remainingLimitLabel)).getText().toString());
        assertEquals("€250.00", ((TextView) screen.findViewById(R.id.annualLimitLabel)).getText().toString());

        // A €12.50 order made through the library's API.
        MOOrder order = createOrder(screen, 12.5);
        // The library's wallet screen pays the order; the main screen plays no part.
        MOWalletActivity payment = payOrder(screen, order);
        idleUntil("the wallet to pay with", () -> payment.findViewById(R.id.myOrderContainerLayout).getVisibility() == View.VISIBLE);
        payment.findViewById(R.id.walletContainerLayout).performClick();
        // The screen finishes once the payment has gone through.
        idleUntil("the payment", payment::isFinishing);
        assertEquals("PAID", server().getPayableOrder(order.getId()).path("status").asText());
        // €30.00 less €12.50 leaves 1750 cents.
        assertEquals(1750, server().getWallet("bram@wallet.example.com").path("balance").asLong());
    }

    @Test
    public void idealTopUpReturnsFromTheBank() {
        MOPaymentActivity screen = openWallet("ilse@wallet.example.com", 0, MyOrderMenuFactory.ACTION_CHARGE);
        provider(screen, "IDEAL").performClick();
        // The iDEAL row asks for a bank and an amount; the result is the URL the app opened for
        // the bank.
        String bankPage = payAtIdeal(screen, "20");
        assertTrue(bankPage, bankPage.startsWith("https://ideal.ing.example/"));

        // Pausing and stopping the screen is what leaving the app for the bank's page does to it.
        wallet.pause().stop();
        // The server marks the bank payment done and returns the URL the bank sends the user back
        // to.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(server().payAtBank(bankPage, true)));
        // The return URL has to resolve to the payment activity through the manifest, or the bank
        // could not send the user back.
        assertEquals(MOPaymentActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // The return intent arrives while the screen is stopped, then the screen comes back, as
        // when a browser hands over.
        wallet.newIntent(back).restart().resume();
        idleUntil("the topped up wallet", () -> screen.findViewById(R.id.balanceLabel) != null
                && ((TextView) screen.findViewById(R.id.balanceLabel)).getText().toString().equals("€20.00"));
        // After the top-up the wallet holds a bank account number, which starts with NL.
        assertTrue(server().getWallet("ilse@wallet.example.com").path("accountNumber").asText().startsWith("NL"));
    }

    @Test
    public void chargeCardCodeTopsUp() {
        MOPaymentActivity screen = openWallet("carla@wallet.example.com", 0, MyOrderMenuFactory.ACTION_CHARGE);
        provider(screen, "CHARGECARD").performClick();
        // The code is entered in its three parts.
        enterChargeCode(screen, "GIFT", "25EU", "RO02");
        idleUntil("the wallet again", () -> screen.findViewById(R.id.balanceLabel) != null
                && ((TextView) screen.findViewById(R.id.balanceLabel)).getText().toString().equals("€25.00"));
        // €25.00 is 2500 cents.
        assertEquals(2500, server().getWallet("carla@wallet.example.com").path("balance").asLong());
    }

    @Test
    public void payAFriendAfterTheTextedCode() {
        // The friend is found by this phone number.
        server().addUser("femke@wallet.example.com", "0687654321", "Femke", "de Boer");
        MOPaymentActivity screen = openWallet("piet@wallet.example.com", 5000, MyOrderMenuFactory.ACTION_PAY_FRIEND);
        idleUntil("the pay-a-friend screen", () -> screen.findViewById(R.id.btnNextPayFriend) != null);
        ((EditText) screen.findViewById(R.id.phoneNumberView)).setText("06 8765 4321");
        ((EditText) screen.findViewById(R.id.amountView)).setText("12,50");
        ((EditText) screen.findViewById(R.id.detailsView)).setText("Pizza");
        screen.findViewById(R.id.btnNextPayFriend).performClick();
        idleUntil("the code screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent confirmation = shadowOf(screen).getNextStartedActivity();
        PayYourFriendConfirmationActivity confirm = Robolectric.buildActivity(PayYourFriendConfirmationActivity.class, confirmation).setup().get();
        ((EditText) confirm.findViewById(R.id.confirmation_code)).setText(server().getSentCode(server().getUser("piet@wallet.example.com").path("mobilePhone").asText()));
        confirm.findViewById(R.id.confirm).performClick();
        idleUntil("the confirmation", confirm::isFinishing);
        // Hands the confirmation's result to the payment screen, which then shows the wallet
        // again.
        shadowOf(screen).receiveResult(confirmation, shadowOf(confirm).getResultCode(), null);
        idleUntil("the wallet again", () -> screen.findViewById(R.id.balanceLabel) != null
                && ((TextView) screen.findViewById(R.id.balanceLabel)).getText().toString().equals("€37.50"));
        assertEquals(1250, server().getWallet("femke@wallet.example.com").path("balance").asLong());
    }

    @Test
    public void mobileNumberVerifiedForTheWallet() {
        // A null phone leaves the user without a mobile number, so the pay-a-friend action starts
        // the verification screen first.
        MOPaymentActivity screen = openWallet("joost@wallet.example.com", 0, null, MyOrderMenuFactory.ACTION_PAY_FRIEND);
        idleUntil("the verification screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        OTAEmailOrPhoneVerificationActivity verification = Robolectric.buildActivity(OTAEmailOrPhoneVerificationActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) verification.findViewById(R.id.emailView)).setText("0611122233");
        verification.findViewById(R.id.sendVerificationEmail).performClick();
        idleUntil("the code step", () -> verification.findViewById(R.id.confirmCode).getVisibility() == View.VISIBLE);
        ((EditText) verification.findViewById(R.id.confirmation_code)).setText(server().getSentCode("0611122233"));
        verification.findViewById(R.id.confirmCodeButton).performClick();
        idleUntil("the verification", verification::isFinishing);
        // The verification ends with RESULT_OK and the server stores the number as verified.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(verification).getResultCode());
        assertEquals("VERIFIED", server().getUser("joost@wallet.example.com").path("customerPhoneStatus").asText());
    }

    @Test
    public void withdrawToTheBankAccountAnIdealPaymentAuthorised() {
        MOPaymentActivity screen = openWallet("wim@wallet.example.com", 4000, MyOrderMenuFactory.ACTION_WITHDRAW);
        // Withdrawing asks first, on an information screen, about the bank account to use.
        idleUntil("the bank account question", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent info = shadowOf(screen).getNextStartedActivity();
        MOInformationActivity question = Robolectric.buildActivity(MOInformationActivity.class, info).setup().get();
        question.findViewById(R.id.nextButton).performClick();
        // Handing back the answer makes the payment screen start the iDEAL authorisation.
        shadowOf(screen).receiveResult(info, shadowOf(question).getResultCode(), null);
        ActivityController<AutoIDealFlowActivity> authorisation = Robolectric.buildActivity(AutoIDealFlowActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        // No amount is entered: the authorisation pays a sum the screen sets itself.
        String bankPage = payAtIdeal(authorisation.get(), null);
        // As with a top-up, the screen is stopped while the user is at the bank and resumed after
        // the bank has been paid.
        authorisation.pause().stop();
        server().payAtBank(bankPage, true);
        authorisation.restart().resume();
        idleUntil("the authorisation", authorisation.get()::isFinishing);

        ((EditText) screen.findViewById(R.id.amountView)).setText("25");
        screen.findViewById(R.id.okButton).performClick();
        idleUntil("the wallet again", () -> screen.findViewById(R.id.balanceLabel) != null
                && ((TextView) screen.findViewById(R.id.balanceLabel)).getText().toString().equals("€15.01"));
        assertEquals(1501, server().getWallet("wim@wallet.example.com").path("balance").asLong());
    }

    @Test
    public void automaticReloadWithASignedMandate() {
        server().addUser("rob@wallet.example.com", "0622334455", "Rob", "Smit");
        // A full profile and a bank account are given so the automatic reload can be set up.
        server().completeProfile("rob@wallet.example.com", "3-4-1980", "Damrak", "1", "1012 JS", "Amsterdam");
        server().addBankAccount("rob@wallet.example.com", "NL91ABNA0417164300");
        // The user is added above, so this overload only logs in and opens the wallet.
        MOPaymentActivity screen = openWallet("rob@wallet.example.com", MyOrderMenuFactory.ACTION_CHARGE);
        idleUntil("the wallet", () -> screen.findViewById(R.id.automaticChargeProvider).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.automaticChargeProvider).performClick();
        // The IBAN's first nine characters are prefilled from the stored account; the remaining
        // digits are typed next.
        idleUntil("the account", () -> screen.findViewById(R.id.iBanPrefix) != null
                && ((TextView) screen.findViewById(R.id.iBanPrefix)).getText().toString().equals("NL91ABNA0"));
        ((EditText) screen.findViewById(R.id.bankAccountView)).setText("417164300");
        ((CheckBox) screen.findViewById(R.id.activeCheckBox)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.amountSpinner)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.periodSpinner)).setSelection(1);
        ((CheckBox) screen.findViewById(R.id.morethan18checkbox)).setChecked(true);
        screen.findViewById(R.id.okButton).performClick();
        idleUntil("the mandate", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent mandateIntent = shadowOf(screen).getNextStartedActivity();
        MOWalletMandateActivity mandate = Robolectric.buildActivity(MOWalletMandateActivity.class, mandateIntent).setup().get();
        mandate.findViewById(R.id.nextButton).performClick();
        idleUntil("the signature", () -> mandate.findViewById(R.id.signatureView) != null);
        View signature = mandate.findViewById(R.id.signatureView);
        // A down, a move and an up draw one stroke, so the signature is not empty when signed.
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 120, 20, 0));
        mandate.findViewById(R.id.signButton).performClick();
        idleUntil("the signed mandate", mandate::isFinishing);
        // Handing back the mandate's result makes the payment screen store the reload at the
        // server.
        shadowOf(screen).receiveResult(mandateIntent, shadowOf(mandate).getResultCode(), null);
        idleUntil("the reload", () -> server().getWallet("rob@wallet.example.com").path("autoCharge").asBoolean());
        assertEquals(5000, server().getWallet("rob@wallet.example.com").path("reloadAmount").asLong());
        assertTrue(server().getWallet("rob@wallet.example.com").path("monthly").asBoolean());
        idleUntil("the wallet again", () -> screen.findViewById(R.id.balanceLabel) != null);
    }

    /** The photos are real images: the confirmation screen decodes them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void documentsFromTheGalleryRaiseTheLimit() throws Exception {
        server().addUser("lotte@wallet.example.com", "0633445566", "Lotte", "Visser");
        server().completeProfile("lotte@wallet.example.com", "9-9-1990", "Neude", "11", "3512 AE", "Utrecht");
        MOPaymentActivity screen = openWallet("lotte@wallet.example.com", MyOrderMenuFactory.ACTION_CHARGE);
        // The completed profile gives a €2,500.00 annual limit.
        idleUntil("the wallet's level", () -> ((TextView) screen.findViewById(R.id.annualLimitLabel)).getText().toString().equals("€2,500.00"));
        screen.findViewById(R.id.raiseLimitItem).performClick();
        Intent limitIntent = shadowOf(screen).getNextStartedActivity();
        MOWalletLimitActivity limits = Robolectric.buildActivity(MOWalletLimitActivity.class, limitIntent).setup().get();
        // The first upgrade offered raises the limit to €15,000.00.
        idleUntil("the upgrade", () -> ((TextView) limits.findViewById(R.id.firstUpgradeButton)).getText().toString().equals("€15,000.00"));
        limits.findViewById(R.id.firstUpgradeButton).performClick();
        Intent uploadIntent = shadowOf(limits).getNextStartedActivity();
        MOWalletDocumentUploadActivity upload = Robolectric.buildActivity(MOWalletDocumentUploadActivity.class, uploadIntent).setup().get();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "document.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40×30 PNG, written to the cache directory, which the upload screen can
            // decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Two documents are uploaded, as the server's count of 2 confirms.
        for (int document = 0; document < 2; document++) {
            idleUntil("the photo step", () -> upload.findViewById(R.id.choosePhotoTextView) != null);
            upload.findViewById(R.id.choosePhotoTextView).performClick();
            // Stands for the gallery's answer: a file URI of the saved image.
            shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(photo)));
            idleUntil("the photo to confirm", () -> upload.findViewById(R.id.confirmButton) != null);
            upload.findViewById(R.id.confirmButton).performClick();
        }
        idleUntil("the upload", upload::isFinishing);
        // Results go back innermost first: the upload to the limit screen, then the limit screen
        // to the wallet.
        shadowOf(limits).receiveResult(uploadIntent, shadowOf(upload).getResultCode(), null);
        shadowOf(screen).receiveResult(limitIntent, shadowOf(limits).getResultCode(), shadowOf(limits).getResultIntent());
        assertEquals(2, server().getWallet("lotte@wallet.example.com").path("documents").size());
        // The documents put the wallet up for level 3.
        assertEquals(3, server().getWallet("lotte@wallet.example.com").path("pendingKycLevel").asInt());
    }

    @Test
    public void oldWalletMigratedWithItsBalanceAtLogin() {
        server().addUser("oma@wallet.example.com", "0611111111", "Greet", "Kok");
        // An old-style wallet holding €15.00, in cents.
        server().addOldWallet("oma@wallet.example.com", 1500);
        MyOrderActivity home = startHome();
        home.changeFragment(new Intent(IntentEnum.ACTION_LOGIN.getActionString()));
        // The login action starts the login activity instead of changing the fragment.
        MOALoginActivity login = nextStarted(home, MOALoginActivity.class);
        enterLoginCode(login, "oma@wallet.example.com");
        login.findViewById(R.id.verify).performClick();
        idleUntil("the migration", () -> shadowOf(login).peekNextStartedActivity() != null);
        MOWalletMigrationActivity migration = nextStarted(login, MOWalletMigrationActivity.class);
        migration.findViewById(R.id.confirmButton).performClick();
        idleUntil("the terms", () -> migration.findViewById(R.id.myorderTermsSwitch) != null);
        // Both terms switches are turned on before the new terms are accepted.
        migration.findViewById(R.id.myorderTermsSwitch).performClick();
        migration.findViewById(R.id.wirecardTermsSwitch).performClick();
        migration.findViewById(R.id.acceptNewTermsButton).performClick();
        idleUntil("the old balance", () -> migration.findViewById(R.id.walletBalanceTextView) != null
                && ((TextView) migration.findViewById(R.id.walletBalanceTextView)).getText().toString().equals("€15.00"));
        migration.findViewById(R.id.transferButton).performClick();
        idleUntil("the auto reload offer", () -> migration.findViewById(R.id.cancel_activation) != null);
        // Declining the automatic reload ends the migration with RESULT_OK.
        migration.findViewById(R.id.cancel_activation).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(migration).getResultCode());
        // After migrating, the wallet is no longer the old kind and keeps its 1500 cents.
        assertEquals(false, server().getWallet("oma@wallet.example.com").path("isMTXWallet").asBoolean());
        assertEquals(1500, server().getWallet("oma@wallet.example.com").path("balance").asLong());
    }

    /** Nothing in the app starts the wallet PIN screen or reads its PIN; it runs from its own intent. */
    @Test
    public void walletPinIsRepeated() {
        MOWalletPINActivity pin = Robolectric.buildActivity(MOWalletPINActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MOWalletPINActivity.class).putExtra(MOWalletPINActivity.EXTRA_PURPOSE, MOWalletPINActivity.PURPOSE_CREATE_PIN)).setup().get();
        // The first PIN is 1980; the title then asks for it again.
        enterPin(pin, R.id.pinButton1, R.id.pinButton9, R.id.pinButton8, R.id.pinButton0);
        assertEquals(pin.getString(R.string.smartwalletrepeatpintitle), ((TextView) pin.findViewById(R.id.titleText)).getText().toString());
        // A repeat that does not match, 1987, clears the digits.
        enterPin(pin, R.id.pinButton1, R.id.pinButton9, R.id.pinButton8, R.id.pinButton7);
        assertEquals("", ((TextView) pin.findViewById(R.id.digit1)).getText().toString());
        enterPin(pin, R.id.pinButton1, R.id.pinButton9, R.id.pinButton8, R.id.pinButton0);
        // The matching repeat, 1980, leaves all four digits filled.
        assertTrue(((TextView) pin.findViewById(R.id.digit4)).getText().length() > 0);

        // Updating asks for the new PIN, then for it again.
        MOWalletPINActivity update = Robolectric.buildActivity(MOWalletPINActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MOWalletPINActivity.class).putExtra(MOWalletPINActivity.EXTRA_PURPOSE, MOWalletPINActivity.PURPOSE_UPDATE_PIN)).setup().get();
        // Updating starts with the new PIN; the title then asks for it again.
        enterPin(update, R.id.pinButton2, R.id.pinButton4, R.id.pinButton6, R.id.pinButton8);
        assertEquals(update.getString(R.string.smartwalletrepeatpintitle), ((TextView) update.findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void preferredIdealBankAndDefaultPaymentMethod() {
        server().addUser("sara@wallet.example.com", "0644556677", "Sara", "Bos");
        MyOrderActivity home = startHome();
        logIn(home, "sara@wallet.example.com");
        home.changeFragment(new Intent(IntentEnum.ACTION_PAYMENT_MENU.getActionString()));
        MOPaymentMenuExtendActivity methods = nextStarted(home, MOPaymentMenuExtendActivity.class);
        row(methods, "iDEAL").performClick();
        // The bank is chosen from the rows iDEAL opens; both rows are still found afterwards.
        row(methods, "Rabobank").performClick();
        idleUntil("the chosen bank", () -> row(methods, "iDEAL") != null && row(methods, "Rabobank") != null);
        row(methods, methods.getString(R.string.paymentdefaultmethod)).performClick();
        idleUntil("the switch", () -> row(methods, methods.getString(R.string.paymentdefaultmethod)).findViewById(R.id.cell_switch) != null);
        ((CompoundButton) row(methods, methods.getString(R.string.paymentdefaultmethod)).findViewById(R.id.cell_switch)).setChecked(true);
        row(methods, "PayPal").performClick();
        methods.onBackPressed();
        // Back shows the methods with the default turned on.
        idleUntil("the methods", () -> row(methods, methods.getString(R.string.paymentdefaultmethodon)) != null);
        // The default is stored locally as the provider's type.
        assertEquals("PAYPAL", new MOStorage(methods).get("defaultPaymentMethod"));

        // The smart wallet's menu tops up with a charge-card code.
        row(methods, "Smart Wallet").performClick();
        row(methods, methods.getString(R.string.walletcharge)).performClick();
        row(methods, "Actiecode").performClick();
        enterChargeCode(methods, "GIFT", "10EU", "RO01");
        // The top-up shows as a row with the new balance.
        idleUntil("the balance", () -> row(methods, "€10.00") != null);
    }

    /** Without an active wallet, turning the default payment method on stores a method the list shows, not the wallet. */
    @Test
    public void defaultPaymentMethodWithoutAWallet() {
        MyOrderActivity home = startHome();
        home.changeFragment(new Intent(IntentEnum.ACTION_PAYMENT_MENU.getActionString()));
        MOPaymentMenuExtendActivity methods = nextStarted(home, MOPaymentMenuExtendActivity.class);
        row(methods, methods.getString(R.string.paymentdefaultmethod)).performClick();
        idleUntil("the switch", () -> row(methods, methods.getString(R.string.paymentdefaultmethod)).findViewById(R.id.cell_switch) != null);
        ((CompoundButton) row(methods, methods.getString(R.string.paymentdefaultmethod)).findViewById(R.id.cell_switch)).setChecked(true);
        idleUntil("the methods", () -> row(methods, "iDEAL") != null);
        // Without a wallet the stored default is the iDEAL row the list shows.
        assertEquals("IDEAL", new MOStorage(methods).get("defaultPaymentMethod"));
    }

    @Test
    public void scannedCreditCardTopsUpAndIsKept() throws Exception {
        MOPaymentActivity screen = openWallet("cees@wallet.example.com", 0, MyOrderMenuFactory.ACTION_CHARGE);
        provider(screen, "CREDITCARD").performClick();
        // The card screen adds Braintree's fragment; the answers below are handed to it, so it
        // must exist first.
        idleUntil("Braintree", () -> screen.getFragmentManager().findFragmentByTag(BraintreeFragment.TAG) != null);
        screen.findViewById(R.id.scan_credit_card).performClick();
        // The scanner's result is handed back as the scan activity would return it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), CardIOActivity.RESULT_CARD_INFO, new Intent()
                .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 12, 2030, "123", null, null)));
        ((CheckBox) screen.findViewById(R.id.store_credit_card)).setChecked(true);
        ((EditText) screen.findViewById(R.id.amount)).setText("15");
        screen.findViewById(R.id.fill_wallet).performClick();
        handBraintreeAnswers(screen, CardNonce.fromJson("{\"creditCards\": [{\"nonce\": \"tokencc_4111\", \"description\": \"ending in 11\","
                + " \"details\": {\"cardType\": \"Visa\", \"lastTwo\": \"11\", \"lastFour\": \"1111\"}}]}"));
        idleUntil("the topped up wallet", () -> screen.findViewById(R.id.balanceLabel) != null
                && ((TextView) screen.findViewById(R.id.balanceLabel)).getText().toString().equals("€15.00"));
        // The stored card is masked, keeping the first six and last four digits.
        assertEquals("411111******1111", server().getWallet("cees@wallet.example.com").path("creditCards").path(0).path("maskedNumber").asText());
    }

    @Test
    public void orderPaidWithPayPal() throws Exception {
        MOPaymentActivity screen = openWallet("paula@wallet.example.com", 0, MyOrderMenuFactory.ACTION_CHARGE);
        MOOrder order = createOrder(screen, 8.75);
        MOWalletActivity payment = payOrder(screen, order);
        provider(payment, "PAYPAL").performClick();
        // As with the card, the PayPal row adds Braintree's fragment first.
        idleUntil("Braintree", () -> payment.getFragmentManager().findFragmentByTag(BraintreeFragment.TAG) != null);
        handBraintreeAnswers(payment, PayPalAccountNonce.fromJson("{\"paypalAccounts\": [{\"nonce\": \"fake-paypal-nonce\", \"description\": \"PayPal\", \"details\": {\"email\": \"paula@wallet.example.com\"}}]}"));
        idleUntil("the payment", payment::isFinishing);
        assertEquals("PAID", server().getPayableOrder(order.getId()).path("status").asText());
    }

    private void enterChargeCode(android.app.Activity screen, String... parts) {
        idleUntil("the code screen", () -> screen.findViewById(R.id.charge_code1) != null);
        ((EditText) screen.findViewById(R.id.charge_code1)).setText(parts[0]);
        ((EditText) screen.findViewById(R.id.charge_code2)).setText(parts[1]);
        ((EditText) screen.findViewById(R.id.charge_code3)).setText(parts[2]);
        screen.findViewById(R.id.fill_wallet).performClick();
    }

    /** An order made through the library's API (as an app using it does), at the server. */
    private MOOrder createOrder(android.app.Activity screen, double euros) {
        // A one-element array lets the callback store the created order.
        MOOrder[] order = new MOOrder[1];
        MOOrder request = new MOOrder();
        request.setPrice(new MOPrice(euros, "EUR"));
        // The third argument is passed as null; the test waits for the success callback only.
        MyOrder.getInstance().createOrder(request, created -> order[0] = created, null, screen);
        idleUntil("the order", () -> order[0] != null);
        return order[0];
    }

    /** The library's wallet screen paying the order. */
    private MOWalletActivity payOrder(android.app.Activity screen, MOOrder order) {
        // The order goes under its class's simple name as the intent's extra key.
        return Robolectric.buildActivity(MOWalletActivity.class, new Intent(screen, MOWalletActivity.class)
                .putExtra(MOOrder.class.getSimpleName(), order)).setup().get();
    }

    /**
     * Braintree's gateway is not rebuilt: its answers (the nonce for the card or PayPal account,
     * the device data its data collector gathers) are handed to the callbacks the app registered
     * with the SDK.
     */
    private void handBraintreeAnswers(android.app.Activity screen, PaymentMethodNonce nonce) throws Exception {
        BraintreeFragment braintree = (BraintreeFragment) screen.getFragmentManager().findFragmentByTag(BraintreeFragment.TAG);
        ((PaymentMethodNonceCreatedListener) field(braintree, "mPaymentMethodNonceCreatedListener")).onPaymentMethodNonceCreated(nonce);
        // The queued callbacks are scanned for those from the data collector, which wait for
        // device data.
        for (Object waiting : (Iterable<?>) field(braintree, "mCallbackQueue")) {
            // The listener each queued callback holds; null when it holds none, and then it is
            // skipped.
            Object listener = field(waiting, "val$listener");
            // Classes nested in DataCollector have names that start with its name.
            if (listener != null && listener.getClass().getName().startsWith(DataCollector.class.getName())) {
                ((BraintreeResponseListener<String>) field(listener, "val$listener")).onResponse("{\"correlation_id\": \"c0rre1at10n\"}");
            }
        }
    }

    /** The value of an SDK object's field, or null when it has none of that name. */
    private static Object field(Object owner, String name) throws IllegalAccessException {
        // Only fields declared in the object's own class are searched, not those of its
        // superclasses.
        for (java.lang.reflect.Field field : owner.getClass().getDeclaredFields()) {
            if (field.getName().equals(name)) {
                field.setAccessible(true);
                return field.get(owner);
            }
        }
        return null;
    }

    /** The row of the screen's list that shows this text, once it does; null if it does not within a few loops. */
    private View row(android.app.Activity screen, String text) {
        // Polls for up to 10 seconds of wall time, idling the main looper and sleeping 10 ms each
        // pass so work on other threads can progress between idles.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            RecyclerView list = screen.findViewById(R.id.rv);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                ArrayList<View> found = new ArrayList<>();
                // The match is by contained text ignoring case, and the first row that contains it
                // wins.
                list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
                if (!found.isEmpty()) {
                    // Returns the list's row rather than the matching text view, so callers can
                    // click it or find its switch.
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private void enterPin(MOWalletPINActivity pin, int... buttons) {
        for (int button : buttons) {
            pin.findViewById(button).performClick();
        }
        // One idle after all the taps lets the screen act on the complete PIN.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The server's rules reach the user: a charge-card code works once; a top-up above the year's limit offers a higher limit. */
    @Test
    public void usedCodeAndTopUpAboveTheLimitAreRefused() {
        MOPaymentActivity screen = openWallet("kim@wallet.example.com", 0, MyOrderMenuFactory.ACTION_CHARGE);
        // The same code twice: the first credits €50.00, the second is refused.
        for (int time = 0; time < 2; time++) {
            provider(screen, "CHARGECARD").performClick();
            enterChargeCode(screen, "GIFT", "50EU", "RO03");
            idleUntil("the wallet again", () -> screen.findViewById(R.id.balanceLabel) != null);
        }
        idleUntil("the refusal", () -> "This code is unknown or has been used".equals(MONotificationView.getLastNotificationShown().getMessage()));
        // The balance stays at 5000 cents after the refused second use.
        assertEquals(5000, server().getWallet("kim@wallet.example.com").path("balance").asLong());

        provider(screen, "IDEAL").performClick();
        idleUntil("the banks", () -> screen.findViewById(R.id.spinner) != null
                && ((Spinner) screen.findViewById(R.id.spinner)).getCount() == 4);
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        ((EditText) screen.findViewById(R.id.amount)).setText("250");
        screen.findViewById(R.id.fill_wallet).performClick();
        idleUntil("the limit", () -> MONotificationView.getLastNotificationShown().getMessage().contains("remaining limit of 200.00"));
        // Tapping the notification opens the limit screen, where the limit can be raised.
        assertEquals(MOWalletLimitActivity.class.getName(),
                MONotificationView.getLastNotificationShown().getOnClickIntent().getComponent().getClassName());
    }

    /** Logs in a user with a wallet holding balance (cents) and opens the wallet from the menu. */
    private MOPaymentActivity openWallet(String email, String action) {
        MyOrderActivity home = startHome();
        logIn(home, email);
        // The menu action makes the main activity start the payment activity; that started intent
        // builds the screen below.
        home.changeFragment(new Intent(action));
        wallet = Robolectric.buildActivity(MOPaymentActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        return wallet.get();
    }

    private MOPaymentActivity openWallet(String email, long balance, String action) {
        // The phone is "06" plus eight digits from the email's hash, so each email gets the same
        // number on every run; e.g. a hash of 123 gives "0600000123".
        return openWallet(email, balance, String.format("06%08d", Math.abs(email.hashCode()) % 100000000), action);
    }

    private MOPaymentActivity openWallet(String email, long balance, String phone, String action) {
        server().addUser(email, phone, "Anna", "Jansen");
        // A zero balance adds nothing, leaving the wallet empty.
        if (balance > 0) {
            server().addWalletBalance(email, balance);
        }
        return openWallet(email, action);
    }

    /** Chooses the third bank on an iDEAL screen, pays (the amount, if given) and returns the bank's page the app opened. */
    private String payAtIdeal(android.app.Activity screen, String amount) {
        // Four spinner entries; index 2 is the third bank.
        idleUntil("the banks", () -> screen.findViewById(R.id.spinner) != null
                && ((Spinner) screen.findViewById(R.id.spinner)).getCount() == 4);
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(2);
        // A null amount leaves the field as it is, for screens that set the sum themselves.
        if (amount != null) {
            ((EditText) screen.findViewById(R.id.amount)).setText(amount);
        }
        screen.findViewById(R.id.fill_wallet).performClick();
        idleUntil("the bank's page", () -> shadowOf(screen).peekNextStartedActivity() != null);
        // The started intent's data is the bank page the app opened.
        return shadowOf(screen).getNextStartedActivity().getDataString();
    }

    /** The wallet screen's row of a payment provider, once the screen shows it. */
    private View provider(android.app.Activity screen, String type) {
        // A one-element array carries the found row out of the lambda.
        View[] row = new View[1];
        idleUntil("the " + type + " row", () -> {
            ViewGroup rows = screen.findViewById(R.id.payment_providers);
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                // Rows are matched by the PaymentProvider in their tag, not by their text; if
                // several match, the last one is kept.
                if (rows.getChildAt(i).getTag() instanceof PaymentProvider
                        && ((PaymentProvider) rows.getChildAt(i).getTag()).getType().equals(type)) {
                    row[0] = rows.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }
}
