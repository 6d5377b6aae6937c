/*
 * Robolectric tests that drive the info, feedback, end-of-app and token-export screens from a
 * started home activity, using helpers inherited from AppTestBase such as startHome, idleUntil,
 * nextStarted, logIn and server. Each test acts on real views and then reads the intent the screen
 * asked to start, because Robolectric records started activities instead of launching them. The
 * first test walks from the info screen into the tour and checks the video screen on its own. The
 * second fills in and sends the feedback form, and the third logs a user in so there is a token to
 * export.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.EditText;
import android.widget.VideoView;

import com.mividex.app.MOEndOfAppActivity;
import com.mividex.app.MOTokenExportActivity;
import com.mividex.horica.info.tour.TourActivity;
import com.mividex.horica.video.VideoActivity;
import com.mividex.mofeedback.MOAFeedbackFragment;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.slidingmenu.MyOrderMenuFactory;

import nl.mividex.lib.app.MyOrder;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoScreensTest extends AppTestBase {

    @Test
    public void tourFromInfoEndsAtHomeAndVideoPlays() {
        MyOrderActivity main = startHome();
        main.changeFragment(new Intent(MyOrderMenuFactory.ACTION_INFO));
        // The info screen is not in place right after changeFragment, so the test waits for the
        // tour button to exist before clicking it.
        idleUntil("the info screen", () -> main.findViewById(R.id.tour) != null);
        main.findViewById(R.id.tour).performClick();
        // The click only records an intent, and nextStarted turns that intent into the
        // TourActivity under test.
        TourActivity tour = nextStarted(main, TourActivity.class);
        android.support.v4.view.ViewPager pager = tour.findViewById(R.id.pager);
        // The tour has four pages, so this count must change whenever pages are added to or
        // removed from the tour.
        assertEquals(4, pager.getAdapter().getCount());
        // The tour's finish handler is called directly with a null view, and finishing must lead
        // to the home action.
        tour.done(null);
        assertEquals(com.mividex.core.IntentEnum.ACTION_HOME.getActionString(), shadowOf(tour).getNextStartedActivity().getAction());

        // The video screen is built on its own with the clip address in the stringText extra, and
        // its VideoView (id viedo_view) must be given exactly that URI.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent(main, VideoActivity.class).putExtra("stringText", "http://127.0.0.1/clip.mp4")).setup().get();
        assertEquals("http://127.0.0.1/clip.mp4", shadowOf((VideoView) video.findViewById(R.id.viedo_view)).getVideoURIString());
    }

    @Test
    public void feedbackFromTheMenuIsMailedWithItsSubject() {
        MyOrderActivity main = startHome();
        main.changeFragment(new Intent(MyOrderMenuFactory.ACTION_FEEDBACK));
        idleUntil("the feedback form", () -> main.getSupportFragmentManager().findFragmentByTag("feedback") != null);
        MOAFeedbackFragment feedback = (MOAFeedbackFragment) main.getSupportFragmentManager().findFragmentByTag("feedback");
        feedback.getView().findViewById(R.id.subject).performClick();
        // The subject field opens a list dialog, and choosing its first entry fills in the subject
        // that the mail later carries after the fixed prefix.
        android.support.v7.app.AlertDialog subjects = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        subjects.getListView().performItemClick(null, 0, 0);
        ((EditText) feedback.getView().findViewById(R.id.message)).setText("The map is great");
        feedback.getView().findViewById(R.id.sendFeedback).performClick();
        // The feedback is sent as a multiple-send intent, and its subject must begin with the
        // fixed prefix.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback: "));
    }

    @Test
    public void endOfAppSendsToTheStoreAndTokenExportHandsOverTheRefreshToken() {
        // A registered and logged-in user gives MyOrder a token, and the export later has to hand
        // over that token's refresh token.
        server().addUser("eva@example.com", "+31633333333", "Eva", "Bos");
        logIn(startHome(), "eva@example.com");
        MOEndOfAppActivity end = Robolectric.buildActivity(MOEndOfAppActivity.class).setup().get();
        end.findViewById(R.id.goButton).performClick();
        // The end-of-app button opens a store link, which is recognised by its market scheme.
        assertEquals("market", shadowOf(end).getNextStartedActivity().getData().getScheme());

        // The companion app, signed as this one is.
        Signature key = new Signature("6d796f72646572");
        shadowOf(end.getPackageManager()).getInternalMutablePackageInfo(end.getPackageName()).signatures = new Signature[]{key};
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.mividex.mobility";
        companion.signatures = new Signature[]{key};
        shadowOf(end.getPackageManager()).installPackage(companion);
        // The export screen is built only after the companion package is installed and both
        // packages carry the same signature, so that state is present when the screen is created.
        MOTokenExportActivity export = Robolectric.buildActivity(MOTokenExportActivity.class).setup().get();
        export.findViewById(R.id.goButton).performClick();
        Intent link = shadowOf(export).getNextStartedActivity();
        assertEquals("myorder-mobility-link", link.getData().getScheme());
        // The expected value is read from the MyOrder singleton's current token rather than
        // written out.
        assertEquals(MyOrder.getInstance().getMOToken().getRefreshToken(), link.getStringExtra("token"));
    }
}
