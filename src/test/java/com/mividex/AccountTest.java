/*
 * Robolectric tests of the account flows, run against the local API server that AppTestBase
 * starts: logging in with an e-mail or phone code, with Facebook or with a mailed link,
 * registering, changing the e-mail address and phone number, refreshing an expired token and
 * logging out. Each test puts a user on the server, starts the home screen through the splash and
 * drives the screens by clicking their views. It then waits with idleUntil, on the paused main
 * looper, for the network answers before it asserts on the MyOrder singleton. Some tests point
 * MOApiConnectionImplV2's base URL at a port nothing listens on to make requests fail, and put it
 * back in a finally block because that singleton keeps its state after the test.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.facebook.AccessToken;
import com.mividex.core.IntentEnum;
import com.mividex.core.login.MOLoginActivityExtend;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.login.MOALoginActivity;
import com.mividex.ui.register.MOARegisterActivity;
import com.plotprojects.retail.android.Plot;

import nl.mividex.lib.app.Installation;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOApiConnectionImplV2;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.ui.v2.MOUpdateEmailActivity;
import nl.mividex.lib.ui.v2.MOUpdatePhoneActivity;
import nl.mividex.lib.ui.v2.register.MORegisterVerificationActivity;

import norvidex.LockingTokenAuthenticator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class AccountTest extends AppTestBase {

    @Test
    public void logInWithEmailCode() {
        // The user gets a phone number too, so this test shows that the e-mail address alone is
        // enough to find the account.
        server().addUser("anna@example.com", "+31611111111", "Anna", "Jansen");
        MyOrderActivity home = startHome();
        logIn(home, "anna@example.com");
        assertEquals("anna@example.com", MyOrder.getInstance().getEmailAddress());
    }

    /** The network goes once the code is verified, before the wallets load: the login still hands back its session. */
    @Test
    public void loginWhoseWalletsFailToLoadReturnsTheSession() throws Exception {
        server().addUser("wim@example.com", null, "Wim", "Wolk");
        MyOrderActivity home = startHome();
        // Opens the login screen and types the code, but holds back the verify click until the
        // listener below is in place.
        home.changeFragment(new Intent(IntentEnum.ACTION_LOGIN.getActionString()));
        MOALoginActivity login = nextStarted(home, MOALoginActivity.class);
        enterLoginCode(login, "wim@example.com");
        // Kept so the finally block can point the API back at the local server.
        String base = MOApiConnectionImplV2.getInstance().getBaseURL();
        String unreachable = unreachableApiUrl();
        // When the profile request (base URL plus "user") is queued, every request built after it
        // goes to the dead port. That request has already been built and still reaches the server,
        // so only the steps after it fail on the network.
        RequestQueue.RequestEventListener offline = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().equals(base + "user")) {
                MOApiConnectionImplV2.getInstance().setBaseURL(unreachable);
            }
        };
        // Registered before the verify click so the queued event for the "user" request can't be
        // missed.
        requestQueue().addRequestEventListener(offline);
        try {
            login.findViewById(R.id.verify).performClick();
            idleUntil("the login", login::isFinishing);
        } finally {
            requestQueue().removeRequestEventListener(offline);
            MOApiConnectionImplV2.getInstance().setBaseURL(base);
        }
        // The login screen's result intent carries the MOSession under its class name; a non-null
        // session means the login got its result despite the failed requests after it.
        assertNotNull(shadowOf(login).getResultIntent().getSerializableExtra(MOSession.class.getName()));
    }

    @Test
    public void logInWithPhoneCode() {
        server().addUser("bert@example.com", "+31622222222", "Bert", "Bos");
        logIn(startHome(), "+31622222222");
        assertTrue(MyOrder.getInstance().isValidLogin());
        assertEquals("bert@example.com", MyOrder.getInstance().getEmailAddress());
    }

    @Test
    public void logInWithFacebook() throws Exception {
        server().addFacebookUser("fb-token", "carla@example.com");
        MyOrderActivity home = startHome();
        home.changeFragment(new Intent(IntentEnum.ACTION_LOGIN.getActionString()));
        MOALoginActivity login = nextStarted(home, MOALoginActivity.class);
        // The Facebook button makes the SDK start Facebook's login screen for a result; the test
        // answers in that screen's place.
        login.findViewById(R.id.login_button).performClick();
        // Facebook's answer: its login screen's result for the SDK's request, and the profile it would send
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        // The SDK's own request object has to go back inside the result, or the SDK cannot match
        // the answer to the login it started.
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token string is the one registered with the server above, so the server can map it
        // to that user; the user id matches the profile cached below.
        AccessToken token = new AccessToken("fb-token", "100000000000000", "10001",
                Arrays.asList("email", "public_profile", "user_friends"), null, null, null, null, null);
        // Both methods are internal to the SDK and not public, so they are reached by reflection
        // and made accessible below.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        Method profile = Class.forName("com.facebook.internal.ProfileInformationCache").getDeclaredMethod("putProfileInformation", String.class, JSONObject.class);
        result.setAccessible(true);
        profile.setAccessible(true);
        // Puts a profile in the SDK's cache for this token, so the SDK finds it there rather than
        // asking Facebook for it.
        profile.invoke(null, "fb-token", new JSONObject().put("id", "10001").put("name", "Carla"));
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        // Delivers the built result to the login screen as if Facebook's screen had returned
        // RESULT_OK.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, answer);
        idleUntil("the login", login::isFinishing);
        // The address comes from the server's Facebook user, which proves that the app exchanged
        // the token with the server.
        assertEquals("carla@example.com", MyOrder.getInstance().getEmailAddress());
    }

    @Test
    public void registerInThreeStepsThenVerifyTheResentCode() {
        MyOrderActivity home = startHome();
        home.changeFragment(new Intent(IntentEnum.ACTION_REGISTER.getActionString()));
        // The three steps are on one screen, each with its own submit button, filled in order:
        // e-mail, then names, then both terms checkboxes.
        MOARegisterActivity register = nextStarted(home, MOARegisterActivity.class);
        ((EditText) register.findViewById(R.id.user_name)).setText("evert@example.com");
        register.findViewById(R.id.submit_step1).performClick();
        ((EditText) register.findViewById(R.id.first_name)).setText("Eva");
        ((EditText) register.findViewById(R.id.last_name)).setText("Evers");
        register.findViewById(R.id.submit_step2).performClick();
        ((CheckBox) register.findViewById(R.id.myorderTermsSwitch)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.wirecardTermsSwitch)).setChecked(true);
        register.findViewById(R.id.submit_step3).performClick();
        // A lambda can only capture an effectively final local, so the one-element array lets the
        // wait below keep the intent it found.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the polling lambda stores it
        // instead of asking again.
        idleUntil("the code screen", () -> (next[0] = shadowOf(register).getNextStartedActivity()) != null);
        MORegisterVerificationActivity verification = Robolectric.buildActivity(MORegisterVerificationActivity.class, next[0]).setup().get();
        // The code from the first mail is kept so the wait below can tell when a new code has been
        // sent.
        String first = server().getSentCode("evert@example.com");
        verification.findViewById(R.id.resendVerificationCode).performClick();
        // Waits until the server holds a different code, so the code typed next is the resent one;
        // a resend that gave the same code would time out here.
        idleUntil("a new code", () -> !first.equals(server().getSentCode("evert@example.com")));
        ((EditText) verification.findViewById(R.id.verification_code)).setText(server().getSentCode("evert@example.com"));
        verification.findViewById(R.id.verify).performClick();
        idleUntil("the verification", verification::isFinishing);
        // The verification screen was built on its own, so its OK result is handed to the register
        // screen by hand; the register screen should then finish.
        shadowOf(register).receiveResult(next[0], Activity.RESULT_OK, null);
        assertTrue(register.isFinishing());
        assertTrue(MyOrder.getInstance().isValidLogin());
        assertTrue(MyOrder.getInstance().isEmailVerified());
    }

    @Test
    public void changeAndVerifyEmailAndPhone() {
        server().addUser("fay@example.com", null, "Fay", "Fox");
        logIn(startHome(), "fay@example.com");
        // Built directly, without an intent, once the user is logged in; the new address gets a
        // code by mail that has to be typed back.
        MOUpdateEmailActivity email = Robolectric.buildActivity(MOUpdateEmailActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.emailAddress)).setText("fay.fox@example.com");
        email.findViewById(R.id.submit_step1).performClick();
        // getSentCode stays null until the server has mailed the new address, so this waits for
        // the request to be answered.
        idleUntil("the mail", () -> server().getSentCode("fay.fox@example.com") != null);
        ((EditText) email.findViewById(R.id.verification_code)).setText(server().getSentCode("fay.fox@example.com"));
        email.findViewById(R.id.verify).performClick();
        idleUntil("the new address", email::isFinishing);
        assertEquals("fay.fox@example.com", MyOrder.getInstance().getEmailAddress());
        // The phone number goes through the same submit-then-verify flow as the e-mail address.
        MOUpdatePhoneActivity phone = Robolectric.buildActivity(MOUpdatePhoneActivity.class).setup().get();
        ((EditText) phone.findViewById(R.id.phone_number)).setText("+31644444444");
        phone.findViewById(R.id.submit_step1).performClick();
        idleUntil("the text", () -> server().getSentCode("+31644444444") != null);
        ((EditText) phone.findViewById(R.id.verification_code)).setText(server().getSentCode("+31644444444"));
        phone.findViewById(R.id.verify).performClick();
        idleUntil("the new number", phone::isFinishing);
        assertTrue(MyOrder.getInstance().isPhoneVerified());
    }

    @Test
    public void expiredTokenIsRefreshedThenLogoutEndsTheSession() {
        server().addUser("gus@example.com", null, "Gus", "Geel");
        MyOrderActivity home = startHome();
        logIn(home, "gus@example.com");
        // The current access token, compared below to see that a refresh happened.
        String before = MyOrder.getInstance().getMOToken().getAccessToken();
        server().expireAccessTokens();
        // Favourites need an authorised request; once the server has expired the tokens, that
        // request fails with 401 and the app has to refresh the token.
        home.changeFragment(new Intent(IntentEnum.ACTION_FAVORITES.getActionString()));
        idleUntil("a new token", () -> !before.equals(MyOrder.getInstance().getMOToken().getAccessToken()));
        assertTrue(MyOrder.getInstance().isValidLogin());
        // the user logs out once the favourites have loaded (a request under way at the logout would refresh a revoked token)
        idleUntilAnswered();
        // The extra marks the logout as the user's own choice.
        home.changeFragment(new Intent(IntentEnum.ACTION_LOGOUT.getActionString()).putExtra("manuallyUserLogout", true));
        idleUntil("the logout", () -> !MyOrder.getInstance().isValidLogin());
    }

    /** A network failure during a token refresh gives the refresh lock back, so later refreshes don't wait forever. */
    @Test
    public void refreshThatFailsOnTheNetworkFreesTheLock() throws Exception {
        startHome();
        // The app holds a token as soon as the home screen is up, before any login, and this test
        // needs one to refresh.
        idleUntil("a token", () -> MyOrder.getInstance().getMOToken() != null);
        String base = MOApiConnectionImplV2.getInstance().getBaseURL();
        // A request to the profile path with the current bearer token, to stand for a request the
        // server has turned down.
        okhttp3.Request rejected = new okhttp3.Request.Builder().url(base + "user")
                .header("X-Authorization", "Bearer " + MyOrder.getInstance().getMOToken().getAccessToken()).build();
        MOApiConnectionImplV2.getInstance().setBaseURL(unreachableApiUrl());
        try {
            // Calls the client's authenticator directly with a built 401 answer (the route
            // argument is null), so the refresh runs on this thread against the dead port.
            MyOrder.getInstance().getOkHttpClient().authenticator().authenticate(null, new okhttp3.Response.Builder().request(rejected)
                    .protocol(okhttp3.Protocol.HTTP_1_1).code(401).message("Unauthorized").build());
            // Reached only if authenticate returned instead of throwing, that is, if the refresh
            // did not fail on the network.
            fail("the refresh reached a server");
        } catch (IOException expected) {
            // One permit free means the failed refresh released the lock it held.
            assertEquals(1, LockingTokenAuthenticator.LOCK.availablePermits());
        } finally {
            MOApiConnectionImplV2.getInstance().setBaseURL(base);
        }
    }

    @Test
    public void linkInTheMailLogsInThenPushOptInRegistersTheDevice() {
        server().addUser("dirk@example.com", null, "Dirk", "Dekker");
        // The mailed link is opened as the system would open a tapped link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(requestLoginMail("dirk@example.com")));
        // The manifest has to route a VIEW of this link to the login screen, or the link would
        // open nothing in the app.
        assertEquals(MOALoginActivity.class.getName(), link.resolveActivity(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        MOALoginActivity linked = Robolectric.buildActivity(MOALoginActivity.class, link).setup().get();
        idleUntil("the login", () -> MyOrder.getInstance().getEmailAddress() != null);
        assertEquals("dirk@example.com", MyOrder.getInstance().getEmailAddress());
        // The login screen must still be open once every request has been answered, because it
        // waits for the user's answer to the push prompt.
        idleUntilAnswered();
        assertFalse("the login screen waits for the push prompt's answer", linked.isFinishing());
        // Accepting the prompt makes the app register the device for push with the server under
        // its installation id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the push registration", () -> server().getPushToken(Installation.id(linked)) != null);
        assertTrue(Plot.isEnabled());
        idleUntil("the end of the login screen", linked::isFinishing);
    }

    @Test
    public void wrongCodeInTheLinkOpensTheCodeScreenWithTheError() {
        server().addUser("ida@example.com", null, "Ida", "Ide");
        // A real login mail is requested first, so the server has a login waiting for this user
        // and only the code is wrong.
        requestLoginMail("ida@example.com");
        // A link in the app's own scheme whose code cannot match the one the server mailed.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("myorderv://verifyLogin/wrong"));
        MOALoginActivity linked = Robolectric.buildActivity(MOALoginActivity.class, link).setup().get();
        Intent[] next = new Intent[1];
        // The failed link has to start another screen; the array keeps that intent, since the
        // lambda can't assign a local.
        idleUntil("the code screen", () -> (next[0] = shadowOf(linked).getNextStartedActivity()) != null);
        assertNotNull(linked.getPackageManager().resolveActivity(next[0], 0));
        assertEquals(MOLoginActivityExtend.class.getName(), next[0].getComponent().getClassName());
        // The code screen gets the server's error text as an extra to show the user.
        assertEquals("Wrong user name or code", next[0].getStringExtra(MOLoginActivityExtend.ERROR_MESSAGE));
        assertFalse(MyOrder.getInstance().isValidLogin());
    }

    /** Asks for a login code from the home screen's menu; returns the link the server mailed. */
    private String requestLoginMail(String email) {
        // Starts a fresh home screen on each call, so callers need no home screen of their own.
        MyOrderActivity home = startHome();
        home.changeFragment(new Intent(IntentEnum.ACTION_LOGIN.getActionString()));
        MOALoginActivity login = nextStarted(home, MOALoginActivity.class);
        ((EditText) login.findViewById(R.id.user_name)).setText(email);
        login.findViewById(R.id.login_btn_login).performClick();
        idleUntil("the mail", () -> server().getSentLink(email) != null);
        return server().getSentLink(email);
    }
}
